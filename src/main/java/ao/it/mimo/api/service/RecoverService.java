/*
 * Password recovery that needs no token. It requests a verification code for a username, then
 * posts the username, the code and a new password. Unlike the typed services it uses Url values
 * directly. It reads error text from BufferedReaderUtil.getErrorDetails instead of parsing
 * objectJson.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.util.BufferedReaderUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RecoverService {

	String objectJson;
	BufferedReaderUtil bufferedReaderUtil;

	public RecoverService() {
		super();
		this.bufferedReaderUtil = new BufferedReaderUtil();
	}

	public void sendVerificationCode(String username) throws MimoException {

		// The encoded username is appended straight after the Url text.
		objectJson = bufferedReaderUtil.executeHttpGet(Url.SEND_VERIFICATION_CODE + encode(username));

		if (bufferedReaderUtil.hasError()) {
			throw new MimoException(bufferedReaderUtil.getErrorDetails());
		}
	}

	public void sendVerificationCode(String username, Language language) throws MimoException {

		if (language == null) {
			throw new MimoException("Language is required");
		}

		// The language code is appended without encoding.
		objectJson = bufferedReaderUtil
				.executeHttpGet(Url.SEND_VERIFICATION_CODE + encode(username) + "&language=" + language.getLanguage());

		if (bufferedReaderUtil.hasError()) {
			throw new MimoException(bufferedReaderUtil.getErrorDetails());
		}
	}

	private String encode(String value) throws MimoException {
		try {
			// String.valueOf turns a null username into the text "null", so null is sent instead
			// of being rejected.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new MimoException(e.getMessage());
		}
	}

	public void changePassword(String username, Integer verificationCode, String newPassword) throws MimoException {

		if (username == null || username.trim().isEmpty()) {
			throw new MimoException("Username is required");
		}

		// A null code throws NullPointerException on unboxing, not a MimoException.
		if (verificationCode == 0) {
			throw new MimoException("Verification code is required");
		}

		if (newPassword == null || newPassword.trim().isEmpty()) {
			throw new MimoException("Password is required");
		}

		// Writes the username to standard output on every call.
		System.out.println("username: " + username);

		// Pads the code with zeros to six digits, for example 4217 becomes "004217". Longer codes
		// are kept whole.
		RecoverPassword recoverPassword = new RecoverPassword(username, String.format("%06d", verificationCode), newPassword);

		objectJson = bufferedReaderUtil.executeHttpPost(Url.RECOVER_PASSWORD.toString(), recoverPassword);

		if (bufferedReaderUtil.hasError()) {
			throw new MimoException(bufferedReaderUtil.getErrorDetails());
		}

	}

	/**
	 * Request body posted by changePassword. As a non-static inner class, it needs an enclosing
	 * RecoverService instance to be created.
	 */
	public class RecoverPassword {

		private String username;
		private String otpCode;
		private String newPassword;
		private String confirmPassword;

		public RecoverPassword(String username, String otpCode, String newPassword) {
			super();
			this.username = username;
			this.otpCode = otpCode;
			this.newPassword = newPassword;
			// The confirmation is always a copy of the new password.
			this.confirmPassword = newPassword;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getOtpCode() {
			return otpCode;
		}

		public void setOtpCode(String otpCode) {
			this.otpCode = otpCode;
		}

		public String getNewPassword() {
			return newPassword;
		}

		public void setNewPassword(String newPassword) {
			this.newPassword = newPassword;
		}

		public String getConfirmPassword() {
			return confirmPassword;
		}

		public void setConfirmPassword(String confirmPassword) {
			this.confirmPassword = confirmPassword;
		}

	}

}
