/*
 * Logs a user in with a username and password to obtain a session token, and logs out by token,
 * each through one HTTP call whose reply is kept in objectJson.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Login;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.util.BufferedReaderUtil;

import org.json.JSONObject;

public class AutheticationService {

	private BufferedReaderUtil bufferedReaderUtil;
	private String objectJson;

	public AutheticationService() {
		bufferedReaderUtil = new BufferedReaderUtil();
	}

	public String login(String username, String password) throws MimoException {
		return login(new Login(username, password));
	}

	public String login(Login login) throws MimoException {
		try {
			// Every failure, including the MimoException thrown just below, is caught and rethrown
			// as a new MimoException carrying only the message.
			objectJson = bufferedReaderUtil.executeHttpPost(Url.LOGIN.toString(), login);
			if (bufferedReaderUtil.hasError())
				throw new MimoException(bufferedReaderUtil.getErrorDetails());

			JSONObject jsonObject = new JSONObject(objectJson);

			// The reply must be a JSON object with a token field; otherwise the parser throws and
			// that is rewrapped too.
			return jsonObject.getString("token");
		} catch (Exception ex) {
			throw new MimoException(ex.getMessage());
		}
	}

	public void logout(String token) throws MimoException {
		try {
			StringBuilder stringBuilder = new StringBuilder(Url.LOGOUT.toString());
			// The token is appended directly to the logout URL.
			stringBuilder.append(token);

			objectJson = bufferedReaderUtil.executeHttpGet(stringBuilder.toString());

			if (bufferedReaderUtil.hasError())
				throw new MimoException(bufferedReaderUtil.getErrorDetails());

		} catch (Exception ex) {
			throw new MimoException(ex.getMessage());
		}
	}

}
