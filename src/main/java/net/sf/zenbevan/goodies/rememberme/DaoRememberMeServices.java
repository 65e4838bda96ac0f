/*
 * Issues and checks remember-me cookies that point to stored tokens instead of carrying a
 * signature. When a login succeeds and remember-me was requested, createToken builds a token with
 * a random value and an expiry, the DAO persists it, and a Base64 cookie of tokenId:username:value
 * is set. autoLogin decodes that cookie, loads the stored token by id, and checks username,
 * expiry, the account's state and the token value, in that order. It returns an authentication
 * only when every check passes. Any failure cancels the cookie, and some failures also delete the
 * stored token.
 */
package net.sf.zenbevan.goodies.rememberme;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.rememberme.RememberMeAuthenticationToken;
import org.acegisecurity.ui.rememberme.TokenBasedRememberMeServices;
import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.StringUtils;

public class DaoRememberMeServices extends TokenBasedRememberMeServices {
	
	/**
	 * 16 bytes become 32 hex characters in the token value.
	 */
	private static final int TOKEN_LENGTH_BYTES = 16;
	
	/**
	 * One generator per instance, reused by every call to generateTokenValue.
	 */
	private final SecureRandom random = new SecureRandom();
	
	/**
	 * Both autoLogin and loginSuccess depend on this; it is injected through setDao.
	 */
	private RememberMeDao dao;
	
	public DaoRememberMeServices() {
		
	}

	/**
	 * Only the first cookie with the configured name is examined, since every branch inside the
	 * loop returns. With no such cookie the result is null and nothing is cancelled.
	 */
	public Authentication autoLogin(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cookies = request.getCookies();

        if ((cookies == null) || (cookies.length == 0)) {
            return null;
        }

        for (int i = 0; i < cookies.length; i++) {
            if (getCookieName().equals(cookies[i].getName())) {
                String cookieValue = cookies[i].getValue();
                
                if (Base64.isArrayByteBase64(cookieValue.getBytes())) {
                	String cookieAsPlainText = new String(Base64.decodeBase64(cookieValue.getBytes()));
                	
                	// Cookie format: tokenId:username:authToken
                	String[] cookieTokens = StringUtils.delimitedListToStringArray(cookieAsPlainText, ":");
            		// For example, "12:alice:ab12" splits into exactly three parts. A username
            		// that holds ':' yields more than three parts and is rejected below.
            		if (cookieTokens.length == 3) {
            			Long tokenId = null;
            			try {
            				// A non-numeric id cancels the cookie without touching the store.
            				tokenId = new Long(cookieTokens[0]);
            				
            			} catch (NumberFormatException nfe) {
            				cancelCookie(request, response, "Cookie token[0] did not contain a valid number (contained '" + cookieTokens[0]+ "')");
            				return null;
            				
            			}
            			
            			// Null here means no stored token exists for this id, for example because
            			// it was removed after expiry.
            			AuthenticationToken authToken = dao.getAuthenticationToken(tokenId);
            			if (authToken == null) {
            				cancelCookie(request, response, "Authentication Token not found for '" + cookieTokens[0]+ "')");
            				return null;
            			}
            			
            			// A username mismatch deletes the stored token, so that tokenId cannot be
            			// presented again, but only when the cookie holds the stored token value;
            			// without it, anyone could revoke another user's token.
            			if (!cookieTokens[1].equals(authToken.getUsername())) {
            				if (tokenValueMatches(authToken, cookieTokens[2])) {
            					dao.removeAuthenticationToken(tokenId);
            				}
            				cancelCookie(request, response, "Authentication Token contatins incorrect username");
            				return null;
            			}
            			
            			// Check for expired tokens before we do a UserDetails lookup
            			if (authToken.getExpiryTime() < System.currentTimeMillis()) {
            				// Expired tokens are deleted. For example, an expiry of 1000 ms
            				// against a current time of 2000 ms fails this check.
            				dao.removeAuthenticationToken(tokenId);
            				cancelCookie(request, response, "Authentication token has expired (expired on '" + new Date(authToken.getExpiryTime()) + "'; current time is '" + new Date() + "')");
            				return null;
            			}
            			
            			UserDetails userDetails = null;
            			
            			try {
            				// The stored username is used; the check above has already made it
            				// equal to the cookie's username.
            				userDetails = getUserDetailsService().loadUserByUsername(authToken.getUsername());
            			} catch (UsernameNotFoundException notFound) {
            				// A user who no longer exists has the token deleted.
            				dao.removeAuthenticationToken(tokenId);
            				cancelCookie(request, response, "Authentication token contained username '" + authToken.getUsername() + "' but was not found");
            				return null;
            			}
            			
            			// Unlike the cases above, an expired or disabled account only cancels the
            			// cookie and keeps the stored token.
            			if (!userDetails.isAccountNonExpired() || !userDetails.isCredentialsNonExpired() || !userDetails.isEnabled()) {
            				cancelCookie(request, response, "Authentication token contained username '" + authToken.getUsername() + "' but account has expired, credentials have expired, or user is disabled");
            				return null;
            			}
            			
            			// A mismatch cancels the cookie but leaves the stored token in place.
            			if (!tokenValueMatches(authToken, cookieTokens[2])) {
            				cancelCookie(request, response, "Cookie token[2] contained signature '" + cookieTokens[2] + "' but it did not match the stored token");
                            return null;
                        }

            			// The result carries the key from getKey() together with the user's
            			// authorities.
            			RememberMeAuthenticationToken auth = new RememberMeAuthenticationToken(getKey(), userDetails, userDetails.getAuthorities());
                        auth.setDetails(authenticationDetailsSource.buildDetails(request));
                        return auth;
            		} else {
                        cancelCookie(request, response, "Cookie token did not contain 3 tokens; decoded value was '" + cookieAsPlainText + "'");
                        return null;
                    }
            		
                } else {
                	cancelCookie(request, response, "Cookie token was not Base64 encoded; value was '" + cookieValue + "'");
                    return null;
                }
            }
        }

        return null;

	}
	
	/**
	 * MessageDigest.isEqual compares the full byte arrays. A stored token without a value
	 * matches nothing.
	 */
	private boolean tokenValueMatches(AuthenticationToken authToken, String cookieToken) {
		return authToken.getAuthToken() != null && MessageDigest.isEqual(authToken.getAuthToken().getBytes(), cookieToken.getBytes());
	}
	
	protected AuthenticationToken createToken(UserDetails userDetails, String password) {
		AuthenticationToken authToken = new AuthenticationToken();
		authToken.setUsername(userDetails.getUsername());
		// The 1000L forces long arithmetic. For example, 1209600 s becomes 1209600000 ms, and
		// values above about 2147483 s would overflow an int product. tokenId is left unset here.
		authToken.setExpiryTime(new Long(System.currentTimeMillis() + (getTokenValiditySeconds() * 1000L)));
		authToken.setAuthToken(generateTokenValue());
		return authToken;
	}
	
	private String generateTokenValue() {
		byte[] bytes = new byte[TOKEN_LENGTH_BYTES];
		random.nextBytes(bytes);
		// Hex output never contains ':', so the cookie still splits into exactly three parts.
		return new String(Hex.encodeHex(bytes));
	}
	
	public void loginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
		// Nothing is stored unless the request carries the parameter named by getParameter().
		if (!rememberMeRequested(request, getParameter())) {
            return;
        }
		
		UserDetails userDetails = null;
		String password = null;
		
		if (authentication.getPrincipal() instanceof UserDetails) {
            userDetails = (UserDetails) authentication.getPrincipal();
            password = userDetails.getPassword();
            AuthenticationToken authToken = createToken(userDetails, password);
            // The token is persisted before the cookie is built, and the cookie then reads tokenId
            // back from authToken.
            dao.persistAuthenticationToken(authToken);
            // The cookie's lifetime equals the token's validity, so the browser drops it around
            // the time autoLogin would reject it as expired.
            response.addCookie(makeValidCookie(new String(Base64.encodeBase64((authToken.getTokenId() + ":" + authToken.getUsername() + ":" + authToken.getAuthToken()).getBytes())), request, getTokenValiditySeconds()));
        } else {
            // Principal is not a UserDetails; no token can be issued
            return;
        }
	}
	
	@Required
	public void setDao(RememberMeDao dao) {
		this.dao = dao;
	}

}
