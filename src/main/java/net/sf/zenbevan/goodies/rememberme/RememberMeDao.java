package net.sf.zenbevan.goodies.rememberme;

/**
 * Stores, fetches by id, and deletes the remember-me tokens that DaoRememberMeServices issues and
 * checks.
 */
public interface RememberMeDao {
	
	public AuthenticationToken getAuthenticationToken(Long tokenId);
	
	public void removeAuthenticationToken(Long tokenId);
	
	public Long persistAuthenticationToken(AuthenticationToken authToken);

}
