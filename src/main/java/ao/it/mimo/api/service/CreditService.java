/*
 * Reads and moves a user's credit balance on the remote API: showing the balance, recharging with
 * a voucher, transferring to another user and listing credit records page by page. Every request
 * is a GET whose reply lands in the shared objectJson field. A reported error becomes
 * MimoException; otherwise the reply is parsed as JSON or converted by jsonConverter. The three
 * findAll overloads differ only in the parameter map built by addParametterToUrl.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Credit;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditService extends HelperService<Credit> {

	public CreditService(String token) {
		super(Credit.class, token);
	}

	/**
	 * Devolve a quantidade de creditos disponiveis
	 * 
	 * @return
	 * @throws MimoException
	 */
	public String getCredits() throws MimoException {
		// The balance URL is the fixed endpoint followed directly by the token.
		objectJson = bufferedReaderUtil
				.executeHttpGet(new StringBuilder(Url.CREDIT_VIEW.toString()).append(token).toString());

		if (hasError())
			throw new MimoException(response().getDetails());

		try {
			JSONObject jsonObject = new JSONObject(objectJson);

			// The balance is returned as the string from the balance field; a missing field raises
			// JSONException, which is rethrown below as MimoException.
			return jsonObject.getString("balance");
		} catch (JSONException e) {
			throw new MimoException(e.getMessage());
		}
	}

	/**
	 * Recarregar creditos
	 * 
	 * @param voucher
	 */
	public void recharge(String voucher) throws MimoException {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("&voucher=");
		// The voucher is appended as given, after the token, as &voucher=.
		stringBuilder.append(voucher);

		objectJson = bufferedReaderUtil.executeHttpGet(
				new StringBuilder(Url.CREDIT_RECHARGE.toString()).append(token).append(stringBuilder).toString());

		if (hasError())
			throw new MimoException(response().getDetails());
	}

	/**
	 * Fazer uma transferencia de creditos
	 * 
	 * @param balance
	 * @param username
	 * @return
	 */
	public Credit transfer(Integer balance, String username) throws MimoException {

		if (balance == null)
			throw new MimoException("balance is required");

		// Rejects zero and negative amounts; null is checked first because unboxing null here
		// would throw.
		if (balance <= 0)
			throw new MimoException("balance must be more than zero (0)");

		if (username == null)
			throw new MimoException("username is required");

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("&balance=");
		stringBuilder.append(balance);
		stringBuilder.append("&username=");
		stringBuilder.append(username);

		// The query is the token followed by &balance= and &username=, e.g.
		// &balance=50&username=ana; the reply is converted into the resulting Credit.
		objectJson = bufferedReaderUtil.executeHttpGet(
				new StringBuilder(Url.CREDIT_TRANSFER.toString()).append(token).append(stringBuilder).toString());

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToObject(objectJson);
	}

	public Page<Credit> findAll() throws MimoException {
		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL));

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	public Page<Credit> findAll(Long size, Long page) throws MimoException {
		objectJson = bufferedReaderUtil
				.executeHttpGet(mapToUrl(Url.LIST_ALL, addParametterToUrl(size, page, null, false)));

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	public Page<Credit> findAll(Long size, Long page, String filter) throws MimoException {
		objectJson = bufferedReaderUtil
				.executeHttpGet(mapToUrl(Url.LIST_ALL, addParametterToUrl(size, page, filter, true)));

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	/**
	 * Builds the listing parameters. A null size adds no paging, size 0 adds paginate=false, a
	 * positive size adds size and page (page is passed through even when null), and a negative
	 * size throws with an empty message. Example: size 10, page 2, filter ana and withFilter true
	 * give size=10, page=2, contains=true, filter=ana.
	 */
	Map<String, Object> addParametterToUrl(Long size, Long page, String filter, boolean withFilter) throws MimoException {
		Map<String, Object> parametters = new HashMap<String, Object>();

		if (size != null) {
			// Raise exception
			if (size < 0)
				throw new MimoException("");
			else if (size == 0) {
				parametters.put("paginate", false);
			} else {
				parametters.put("size", size);
				parametters.put("page", page);
			}
		}

		if (withFilter) {
			// With filtering on, a null or empty filter throws even when paging is off.
			if (isNullOrEmpty(filter))
				throw new MimoException("Filter is required");

			parametters.put("contains", true);
			parametters.put("filter", filter);
		}

		return parametters;
	}

}
