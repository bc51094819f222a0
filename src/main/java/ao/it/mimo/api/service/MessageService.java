/*
 * Sends text messages and queries message history. Every send overload ends in one of two full
 * send methods. The boolean one puts a single string into either "recipients" or "groups", and the
 * String-group one sends both. Set arguments are first joined by formatRecipients into a
 * comma-separated string. Queries take a parameter map from the inherited addParametterToUrl, add
 * date and sort keys, build the URL with mapToUrl and parse the reply as a Page. Each request
 * overwrites the shared objectJson before the error check reads it.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Message;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.api.pagination.Pagination;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends ServiceImpl<Message> {

	/**
	 * Date-only pattern of eight digits (year, month, day) for the interval query bounds. It
	 * formats in the JVM's default time zone.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Minute-precision pattern of twelve digits for the "schedule" parameter. It also uses the
	 * default time zone.
	 */
	private SimpleDateFormat formatadorDeDataHora = new SimpleDateFormat("yyyyMMddHHmm");

	/**
	 * Package-private, so instances are created only from within this package.
	 */
	MessageService(String token) {
		super(token, Message.class);
	}

	/**
	 * A null senderId makes createUrlWithoutRecipients leave out the "sender" parameter.
	 */
	public void send(String text, String recipient) throws MimoException {

		send(null, text, recipient);
	}

	public void send(String text, String recipient, Date sendDate) throws MimoException {

		send(null, text, recipient, sendDate);
	}

	public void send(String text, String recipient, boolean isGroup) throws MimoException {

		send(null, text, recipient, isGroup, null);
	}

	public void send(String text, String recipient, boolean isGroup, Date sendDate) throws MimoException {

		send(null, text, recipient, isGroup, sendDate);
	}

	public void send(String senderId, String text, String recipient) throws MimoException {

		send(senderId, text, recipient, false, null);
	}

	public void send(String senderId, String text, String recipient, Date sendDate) throws MimoException {

		send(senderId, text, recipient, false, sendDate);
	}

	/**
	 * With isGroup the recipient string is treated as group names; otherwise it is treated as
	 * phone numbers. A null sendDate sends immediately, with no "schedule" parameter.
	 */
	public void send(String senderId, String text, String recipient, boolean isGroup, Date sendDate)
			throws MimoException {

		try {

			// The space check runs on the raw value before it is encoded.
			if (senderId != null && senderId.contains(" ")) {
				throw new MimoException("Sender Id can not have blank space");
			}

			if (recipient == null) {
				throw new MimoException("recipient cannot be null");
			}

			// The returned builder already ends with "&", so the next key follows without a
			// separator.
			StringBuilder stringBuilder = createUrlWithoutRecipients(senderId, text);

			if (isGroup) {

				stringBuilder.append("groups=");
				// Group names keep their spaces, which the encoder turns into "+".
				stringBuilder.append(encodeToUTF8(recipient));

			} else {

				// Spaces are stripped only from phone recipients, for example "923 111 222"
				// becomes "923111222".
				if (recipient.contains(" ")) {
					recipient = recipient.replace(" ", "");
				}

				stringBuilder.append("recipients=");
				stringBuilder.append(encodeToUTF8(recipient));
			}

			if (sendDate != null) {
				stringBuilder.append("&schedule=");
				stringBuilder.append(formatadorDeDataHora.format(sendDate));
			}

			objectJson = bufferedReaderUtil.executeHttpGet(stringBuilder.toString());

			if (hasError()) {
				throw new MimoException(response().getDetails());
			}

		} catch (Exception ex) {
			// Every failure, including the MimoExceptions thrown above, is rethrown as a new
			// MimoException that carries only the message.
			throw new MimoException(ex.getMessage());
		}
	}

	/**
	 * Sends to recipients and groups together. The recipient string must be non-empty, and the
	 * group string must be non-null but may be empty, in which case no "groups" parameter is sent.
	 */
	public void send(String senderId, String text, String recipient, String group, Date sendDate)
			throws MimoException {

		try {

			if (senderId != null && senderId.contains(" ")) {
				throw new MimoException("Sender Id can not have blank space");
			}

			if (recipient == null) {
				throw new MimoException("recipient is required");
			}

			// This overload rejects an empty string, while the boolean overload accepts one.
			if (recipient.isEmpty()) {
				throw new MimoException("recipient is required");
			}

			if (group == null) {
				throw new MimoException("group is required");
			}

			StringBuilder stringBuilder = createUrlWithoutRecipients(senderId, text);

			if (recipient.contains(" ")) {
				recipient = recipient.replace(" ", "");
			}

			stringBuilder.append("recipients=");
			stringBuilder.append(encodeToUTF8(recipient));

			if (!group.isEmpty()) {
				stringBuilder.append("&groups=");
				stringBuilder.append(encodeToUTF8(group));
			}

			if (sendDate != null) {
				stringBuilder.append("&schedule=");
				stringBuilder.append(formatadorDeDataHora.format(sendDate));
			}

			objectJson = bufferedReaderUtil.executeHttpGet(stringBuilder.toString());

			if (hasError()) {
				throw new MimoException(response().getDetails());
			}

		} catch (Exception ex) {
			throw new MimoException(ex.getMessage());
		}
	}

	/**
	 * The joined set goes to the three-string overload, so it is always treated as phone numbers.
	 */
	public void send(String senderId, String text, Set<String> recipients) throws MimoException {

		send(senderId, text, formatRecipients(recipients).toString());
	}

	public void send(String senderId, String text, Set<String> recipients, Date sendDate) throws MimoException {

		send(senderId, text, formatRecipients(recipients).toString(), sendDate);
	}

	public void send(String senderId, String text, Set<String> recipients, boolean isGroup) throws MimoException {

		send(senderId, text, formatRecipients(recipients).toString(), isGroup, null);
	}

	public void send(String senderId, String text, Set<String> recipients, boolean isGroup, Date sendDate)
			throws MimoException {

		send(senderId, text, formatRecipients(recipients).toString(), isGroup, sendDate);
	}

	/**
	 * An empty groups set becomes "", which omits the "groups" parameter. An empty recipients set
	 * becomes "", which the full method rejects.
	 */
	public void send(String senderId, String text, Set<String> recipients, Set<String> groups) throws MimoException {

		send(senderId, text, formatRecipients(recipients).toString(), formatRecipients(groups).toString(), null);
	}

	public void send(String senderId, String text, Set<String> recipients, Set<String> groups, Date sendDate)
			throws MimoException {

		send(senderId, text, formatRecipients(recipients).toString(), formatRecipients(groups).toString(), sendDate);
	}

	/**
	 * Joins the entries with commas in the set's iteration order. A null set throws
	 * NullPointerException from forEach.
	 */
	private StringBuilder formatRecipients(Set<String> recipients) {

		StringBuilder stringBuilder = new StringBuilder();
		recipients.forEach(recipient -> {
			stringBuilder.append(recipient);
			stringBuilder.append(",");
		});

		// an empty set leaves no trailing comma to remove
		if (stringBuilder.length() == 0) {
			return stringBuilder;
		}

		// Cuts the final comma, for example {"911","922"} gives "911,922," and then "911,922".
		return stringBuilder.delete(stringBuilder.lastIndexOf(","), stringBuilder.length());
	}

	/**
	 * Starts from the Url.SEND text plus the token, adds the encoded sender if one is given, then
	 * the encoded text. The checked encoding exception is left to the send methods' catch.
	 */
	private StringBuilder createUrlWithoutRecipients(String senderId, String text) throws UnsupportedEncodingException {

		StringBuilder stringBuilder = new StringBuilder(Url.SEND.toString());

		stringBuilder.append(token);

		if (senderId != null) {
			stringBuilder.append("&");
			stringBuilder.append("sender=");
			stringBuilder.append(URLEncoder.encode(senderId, "UTF-8"));
		}

		stringBuilder.append("&");
		stringBuilder.append("text=");
		stringBuilder.append(URLEncoder.encode(text, "UTF-8"));

		// The trailing "&" lets the caller append "recipients=" or "groups=" directly.
		stringBuilder.append("&");

		return stringBuilder;
	}

	@Override
	public Message findOne(Object id) throws MimoException {

		// An id whose toString is empty is rejected as well as null.
		if (isNullOrEmpty(id)) {
			throw new MimoException("Id is required");
		}

		// The id goes after the token as "&id=" and is encoded.
		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ONE) + "&id=" + encodeToUTF8(id.toString()));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToObject(objectJson);
	}

	@Override
	public void delete(List ids) throws MimoException {

		try {
			StringBuilder stringBuilder = new StringBuilder();

			if (ids == null || ids.isEmpty()) {
				throw new MimoException("Id is required");
			}

			stringBuilder.append("&ids=");

			for (Object id : ids) {
				if (!isNullOrEmpty(id)) {
					stringBuilder.append(encodeToUTF8(id.toString()));
					stringBuilder.append(",");
				}
			}

			// If every entry was skipped, no comma is present and "&ids=" is sent with no value.
			if (stringBuilder.toString().endsWith(",")) {
				stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
			}

			objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.DELETE) + stringBuilder);

			if (hasError()) {
				throw new MimoException(response().getDetails());
			}

		} catch (Exception ex) {
			throw new MimoException(ex.getMessage());
		}

	}

	@Override
	public Page<Message> findAll(Long size, Long page) throws MimoException {

		Map<String, Object> parametters = addParametterToUrl(size, page, null, false);
		parametters.put("sort-by", "recordDate");
		parametters.put("sort-order", "desc");

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL, parametters));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	@Override
	public Page<Message> findAll(Long size, Long page, String filter) throws MimoException {

		Map<String, Object> parametters = addParametterToUrl(size, page, filter, true);
		parametters.put("sort-by", "recordDate");
		parametters.put("sort-order", "desc");

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL, parametters));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	public Page<Message> findByIntervalDate(Date startDate, Date endDate) throws MimoException {

		// No size or page is passed; both go in as null.
		return findByIntervalDate(startDate, endDate, null, null, null, false);
	}

	public Page<Message> findByIntervalDate(Date startDate, Date endDate, Long size, Long page) throws MimoException {

		return findByIntervalDate(startDate, endDate, size, page, null, false);
	}

	/**
	 * Both dates are required, and equal dates are allowed because after is strict.
	 */
	private Page<Message> findByIntervalDate(Date startDate, Date endDate, Long size, Long page, String filter,
			boolean isFilter) throws MimoException {

		if (startDate == null) {
			throw new MimoException("Start date is required");
		}

		if (endDate == null) {
			throw new MimoException("End date is required");
		}

		if (startDate.after(endDate)) {
			throw new MimoException("Start date can not be more than end date");
		}

		Map<String, Object> parametters = addParametterToUrl(size, page, filter, isFilter);
		// The bounds are sent as date-only strings, so any time of day on either date is dropped.
		parametters.put("start-date", simpleDateFormat.format(startDate));
		parametters.put("end-date", simpleDateFormat.format(endDate));
		parametters.put("sort-by", "recordDate");
		parametters.put("sort-order", "desc");

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_BY_INTERVAL_DATE, parametters));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	/**
	 * The reply is parsed by createPagination instead of the converter because each item is
	 * reduced to its phone string. No sort keys are added.
	 */
	public Page<String> findAllRecipients(Long size, Long page) throws MimoException {

		Map<String, Object> parametters = addParametterToUrl(size, page, null, false);

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL_RECIPIENT, parametters));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return createPagination(objectJson);
	}

	public Page<Message> findAllMessageSendToRecipient(String recipientPhone, Long size, Long page)
			throws MimoException {

		// The phone is passed both as the filter value, with isFilter false, and as an encoded
		// "phone" parameter, because mapToUrl does not encode values.
		Map<String, Object> parametters = addParametterToUrl(size, page, recipientPhone, false);
		parametters.put("phone", recipientPhone == null ? null : encodeToUTF8(recipientPhone));
		parametters.put("sort-by", "recordDate");
		parametters.put("sort-order", "desc");

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_BY_RECIPIENT, parametters));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	/**
	 * Expects a "content" array of objects that each have "phone", and a "pagination" object with
	 * first, last, numberOfElements, totalElements, page and size. A missing key or a wrong type
	 * throws JSONException.
	 */
	public Page<String> createPagination(String json) throws MimoException {

		try {

			Page<String> page = new Page<>();
			JSONObject jsonObject = null;
			JSONObject pageJson = new JSONObject(json);
			JSONArray contentArray = pageJson.getJSONArray("content");

			for (int index = 0; index < contentArray.length(); index++) {
				jsonObject = (JSONObject) contentArray.get(index);
				page.getContent().add(jsonObject.getString("phone"));
			}

			JSONObject paginationJson = pageJson.getJSONObject("pagination");
			Pagination pagination = new Pagination();

			pagination.setFirst(paginationJson.getBoolean("first"));
			pagination.setLast(paginationJson.getBoolean("last"));
			pagination.setNumberOfElements(paginationJson.getInt("numberOfElements"));
			pagination.setTotalElements(paginationJson.getInt("totalElements"));
			pagination.setPage(paginationJson.getInt("page"));
			pagination.setSize(paginationJson.getInt("size"));

			page.setPagination(pagination);

			return page;

		} catch (JSONException e) {
			// Prints the stack trace to standard error before wrapping the message.
			e.printStackTrace();
			throw new MimoException(e.getMessage());
		}

	}
}
