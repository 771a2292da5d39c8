package chat.blackout.app.api;

import java.util.ArrayList;

import retrofit2.b.c;
import retrofit2.b.e;
import retrofit2.b.n;
import retrofit2.b.o;
import retrofit2.b_2;

public interface Api {
	String API_URL = "http://203.0.113.10:7127/api/main";

	/**
	 * Sends the user id and push token.
	 *
	 * @param user  - user id
	 * @param token - user push token
	 */
	@e
	@n(a = API_URL)
	b_2<String> PATCHUserIdAndToken(
			@c(a = "user") String user,
			@c(a = "token") String token);
		
	@e
	@o(a = API_URL)
	b_2<String> sendPush(
			@c(a = "users") ArrayList<String> pushTokens);
}
