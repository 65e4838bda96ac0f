/*
 * Tests a DAO-backed remember-me setup by loading the example's Spring context from disk and
 * pushing mock servlet requests through its filter chain. send runs each request through the chain
 * proxy with a fresh end-of-chain mock, then clears the security context; open and login build on
 * it. store and cookieFor write tokens directly through the DAO and build matching cookie values,
 * bypassing login. The context is static, so stored tokens and the added disabled user stay in
 * place across tests in one run.
 */
package net.sf.zenbevan.goodies.rememberme;

import static org.junit.Assert.*;

import javax.servlet.http.Cookie;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.userdetails.User;
import org.acegisecurity.userdetails.memory.InMemoryDaoImpl;
import org.acegisecurity.util.FilterChainProxy;
import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Sends mock requests through the example's Acegi filter chain.
 */
public class DaoRememberMeServicesTest {
	
	/**
	 * Cookie name that login reads from responses and open sends back.
	 */
	private static final String COOKIE = "ACEGI_SECURITY_HASHED_REMEMBER_ME_COOKIE";
	
	private static final FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("example/WEB-INF/applicationContext.xml");
	
	private final RememberMeDao dao = (RememberMeDao) context.getBean("rememberMeDao");
	
	private MockFilterChain chain;
	
	private MockHttpServletResponse send(MockHttpServletRequest request, String path) throws Exception {
		request.setRequestURI(path);
		request.setServletPath(path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new chain per call lets open tell whether this request, not an earlier one, got past
		// every filter, since the mock chain records only the request it was invoked with.
		chain = new MockFilterChain();
		((FilterChainProxy) context.getBean("filterChainProxy")).doFilter(request, response, chain);
		// Without this, authentication set during one call would carry into the next and let a bad
		// cookie through.
		SecurityContextHolder.clearContext();
		return response;
	}
	
	private Cookie login(boolean rememberMe) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", null);
		request.addParameter("j_username", "user");
		request.addParameter("j_password", "password");
		if (rememberMe) {
			request.addParameter("_acegi_security_remember_me", "on");
		}
		MockHttpServletResponse response = send(request, "/j_acegi_security_check");
		// Both logins must redirect to /secure/, so a failed login fails here instead of silently
		// returning a null cookie.
		assertTrue(response.getRedirectedUrl().endsWith("/secure/"));
		return response.getCookie(COOKIE);
	}
	
	/** Sends a request for /secure/ carrying only the given cookie value; true if the page was reached. */
	private boolean open(String cookieValue) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", null);
		request.setCookies(new Cookie[] {new Cookie(COOKIE, cookieValue)});
		MockHttpServletResponse response = send(request, "/secure/");
		// A null request means a filter stopped the chain before the secure page, and every such
		// rejection must also return the cookie with max age 0 to cancel it.
		if (chain.getRequest() == null) {
			assertEquals(0, response.getCookie(COOKIE).getMaxAge());
			return false;
		}
		return true;
	}
	
	private static String encode(String plain) {
		return new String(Base64.encodeBase64(plain.getBytes()));
	}
	
	private AuthenticationToken store(String username, long expiryTime) {
		AuthenticationToken token = new AuthenticationToken();
		token.setUsername(username);
		token.setAuthToken("secret");
		token.setExpiryTime(new Long(expiryTime));
		dao.persistAuthenticationToken(token);
		return token;
	}
	
	private String cookieFor(AuthenticationToken token) {
		// Builds tokenId:username:authToken and Base64-encodes it, for example id 5 gives
		// "5:user:secret" before encoding.
		return encode(token.getTokenId() + ":" + token.getUsername() + ":" + token.getAuthToken());
	}
	
	@Test
	public void loginWithRememberMeStoresTokenAndSetsCookie() throws Exception {
		Cookie cookie = login(true);
		// 1209600 seconds is fourteen days.
		assertEquals(1209600, cookie.getMaxAge());
		String[] parts = new String(Base64.decodeBase64(cookie.getValue().getBytes())).split(":");
		AuthenticationToken stored = dao.getAuthenticationToken(new Long(parts[0]));
		assertEquals("user", parts[1]);
		assertEquals(stored.getUsername(), parts[1]);
		assertEquals(stored.getAuthToken(), parts[2]);
		assertEquals(32, parts[2].length());
		
		// Without the remember-me parameter, login succeeds but sets no cookie.
		assertNull(login(false));
	}
	
	@Test
	public void cookieAloneOpensSecurePage() throws Exception {
		assertTrue(open(login(true).getValue()));
	}
	
	@Test
	public void autoLoginRejectsAndCancelsCookie() throws Exception {
		long future = System.currentTimeMillis() + 60000;
		
		// These malformed values have no Base64 content, two fields, a non-numeric id, or an id
		// this test never stored, so no stored token is involved.
		assertFalse(open("not base64!"));
		assertFalse(open(encode("1:user")));
		assertFalse(open(encode("one:user:secret")));
		assertFalse(open(encode("0:user:secret")));
		
		// Rejections that delete the stored token
		AuthenticationToken wrongUser = store("user", future);
		// The right secret with the wrong username still deletes the token.
		assertFalse(open(encode(wrongUser.getTokenId() + ":admin:secret")));
		assertNull(dao.getAuthenticationToken(wrongUser.getTokenId()));
		AuthenticationToken expired = store("user", System.currentTimeMillis() - 1000);
		assertFalse(open(cookieFor(expired)));
		assertNull(dao.getAuthenticationToken(expired.getTokenId()));
		AuthenticationToken unknownUser = store("nobody", future);
		assertFalse(open(cookieFor(unknownUser)));
		assertNull(dao.getAuthenticationToken(unknownUser.getTokenId()));
		
		// Rejections that keep it
		AuthenticationToken wrongUserAndToken = store("user", future);
		// A wrong username together with a wrong secret leaves the token stored.
		assertFalse(open(encode(wrongUserAndToken.getTokenId() + ":admin:guess")));
		assertNotNull(dao.getAuthenticationToken(wrongUserAndToken.getTokenId()));
		((InMemoryDaoImpl) context.getBean("userDetailsService")).getUserMap().addUser(new User("disabled", "password", false, true, true, true, new GrantedAuthority[] {new GrantedAuthorityImpl("ROLE_USER")}));
		AuthenticationToken disabled = store("disabled", future);
		assertFalse(open(cookieFor(disabled)));
		assertNotNull(dao.getAuthenticationToken(disabled.getTokenId()));
		AuthenticationToken valid = store("user", future);
		// A wrong secret keeps the token, so the correct cookie below still opens the page.
		assertFalse(open(encode(valid.getTokenId() + ":user:wrong")));
		assertNotNull(dao.getAuthenticationToken(valid.getTokenId()));
		assertTrue(open(cookieFor(valid)));
	}
	
	@Test
	public void jdbcDaoInsertsUpdatesReadsAndRemoves() {
		// An expiry of 1000 ms is long past, which does not matter here because this test only
		// calls the DAO.
		AuthenticationToken token = store("user", 1000);
		Long tokenId = token.getTokenId();
		assertNotNull(tokenId);
		
		token.setAuthToken("changed");
		token.setExpiryTime(new Long(2000));
		// Persisting a token that already has an id updates that row and returns the same id.
		assertEquals(tokenId, dao.persistAuthenticationToken(token));
		AuthenticationToken read = dao.getAuthenticationToken(tokenId);
		assertEquals("changed", read.getAuthToken());
		assertEquals("user", read.getUsername());
		assertEquals(new Long(2000), read.getExpiryTime());
		
		dao.removeAuthenticationToken(tokenId);
		assertNull(dao.getAuthenticationToken(tokenId));
		// Removing an id that is already gone must not throw.
		dao.removeAuthenticationToken(tokenId);
	}

}
