/*
 * Handles phone-based sign-up against the remote API: sending a one-time code, checking whether a
 * phone is already taken, and creating the account once the code is accepted. The OTP and lookup
 * calls go through the private execute helper. It issues a GET, stores the reply in the shared
 * objectJson field and turns a reported error into MimoException. The create method first checks
 * the code through execute and then posts the user directly.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;

public class AccountService extends HelperService<User> {

	public AccountService() {
		// Built with an empty token, so no login is needed to construct this service.
		super(User.class, "");
	}

	/**
	 * Envia um codigo OTP para o numero de telefone indicado
	 * 
	 * @param phone
	 */
	public void sendOtpCode(String phone) throws MimoException {

		// Accepts an optional 00 or + prefix followed by 6 to 25 digits, e.g. +244923000000;
		// spaces, dashes or letters make it fail.
		if (!phone.matches("(00|\\+)?\\d{6,25}"))
			throw new MimoException("Phone not valid");

		execute(Url.SEND_OTP_CODE, encodeToUTF8(phone));
	}

	public void sendOtpCode(String phone, Language language) throws MimoException {
		// The registration lookup runs before the format check, so even an invalid phone costs one
		// request.
		if (existByPhone(phone))
			throw new MimoException("Phone " + phone + " is already registered");

		if (!phone.matches("(00|\\+)?\\d{6,25}"))
			throw new MimoException("Phone not valid");

		StringBuilder stringBuilder = new StringBuilder(encodeToUTF8(phone));
		stringBuilder.append("&language=");
		stringBuilder.append(language);

		execute(Url.SEND_OTP_CODE, stringBuilder.toString());
	}

	public void create(User user, Integer otpCode) throws MimoException {
		// Zero-pads to six digits, so 1234 becomes 001234; -5 gives -00005 and 1234567 stays seven
		// digits, and both then fail the check below.
		String code = String.format("%06d", otpCode);
		if (!code.matches("\\d{6}"))
			throw new MimoException("Otp Code is not valid");

		if (user == null)
			throw new MimoException("User can not be null");

		StringBuilder stringBuilder = new StringBuilder(encodeToUTF8(user.getPhone()));
		stringBuilder.append("&code=");
		stringBuilder.append(code);

		// A rejected code throws here, so the account POST below only runs after the code is
		// accepted.
		execute(Url.VALID_OTP_CODE, stringBuilder.toString());

		/* Criar conta */

		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.ACCOUNT_ADD), user);

		if (hasError())
			throw new MimoException(response().getDetails());

	}

	private void execute(Url url, String value) throws MimoException {
		objectJson = bufferedReaderUtil.executeHttpGet(new StringBuilder(mapToUrl(url)).append(value).toString());

		if (hasError()) {
			// An error whose details contain false is not raised; objectJson is left for the
			// caller to read.
			if (response().getDetails().contains("false"))
				return;
			throw new MimoException(response().getDetails());
		}
	}

	/**
	 * Verifica se um numero de telefone está em uso
	 * 
	 * @param phone
	 * @return true caso exista
	 */
	public boolean existByPhone(String phone) throws MimoException {

		execute(Url.EXIST_BY_PHONE, encodeToUTF8(phone));

		// Takes the text between the first colon and the first closing brace, so {"exists": true}
		// yields true; anything other than true parses as false.
		String result = objectJson.substring(objectJson.indexOf(":") + 1, objectJson.indexOf("}")).trim();

		return Boolean.valueOf(result);
	}

}
