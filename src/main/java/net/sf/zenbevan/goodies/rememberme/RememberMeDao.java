package net.sf.zenbevan.goodies.rememberme;

/**
 * Storage for remember-me tokens, keyed by tokenId.
 */
public interface RememberMeDao {
	
	public abstract AuthenticationToken getAuthenticationToken(Long tokenId);
	
	public abstract void removeAuthenticationToken(Long tokenId);
	
	public abstract Long persistAuthenticationToken(AuthenticationToken authToken);

}
