/*
 * Maps one result-set row to an AuthenticationToken by the columns token_id, token_value, username
 * and expiry_time. getLong returns 0 for SQL NULL, so a missing expiry arrives as 0 and autoLogin
 * treats that token as expired.
 */
package net.sf.zenbevan.goodies.rememberme.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.sf.zenbevan.goodies.rememberme.AuthenticationToken;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class AuthenticationTokenRowMapper implements ParameterizedRowMapper<AuthenticationToken> {

	@Override
	public AuthenticationToken mapRow(ResultSet rs, int rowNum) throws SQLException {
		AuthenticationToken result = new AuthenticationToken();
		result.setTokenId(rs.getLong("token_id"));
		result.setAuthToken(rs.getString("token_value"));
		result.setUsername(rs.getString("username"));
		result.setExpiryTime(rs.getLong("expiry_time"));
		return result;
	}

}
