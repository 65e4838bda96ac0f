/*
 * Holds one stored remember-me token: its random value, its owner's username, its expiry and its
 * store id. DaoRememberMeServices compares these against the three parts of the cookie.
 */
package net.sf.zenbevan.goodies.rememberme;

public class AuthenticationToken {
	
	private String authToken;
	
	/**
	 * This is in milliseconds since the epoch. autoLogin unboxes it to compare with
	 * System.currentTimeMillis(), so a stored token needs it set.
	 */
	private Long expiryTime;
	
	private String username;
	
	private Long tokenId;
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public String getAuthToken() {
		return authToken;
	}
	
	public void setExpiryTime(Long expiryTime) {
		this.expiryTime = expiryTime;
	}
	
	public Long getExpiryTime() {
		return expiryTime;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}
	
	public Long getTokenId() {
		return tokenId;
	}

}
