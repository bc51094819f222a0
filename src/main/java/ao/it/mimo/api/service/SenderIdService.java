/*
 * Sender id operations. request posts a SenderIdRequest. setDefault and findOne send an encoded
 * "sender" parameter and parse the reply as a SenderId. delete sends an encoded, comma-joined
 * list, and findAllRequested fetches the requested ids as a Page. Every method checks hasError on
 * the stored reply before converting it.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.SenderId;
import ao.it.mimo.api.domain.SenderIdRequest;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;

import java.util.List;

public class SenderIdService extends ServiceImpl<SenderId>{

	SenderIdService(String token) {
		super(token, SenderId.class);
	}

	public void request(SenderIdRequest senderId) throws MimoException {

		if (senderId == null) {
			throw new MimoException("Method parameter can not be null");
		}

		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.REQUEST_SENDER_ID), senderId);

		if(hasError()) {
			throw new MimoException(response().getDetails());
		}
	}

	/**
	 * Returns the SenderId parsed from the reply, not the argument.
	 */
	public SenderId setDefault(String sender) throws MimoException {

		if (isNullOrEmpty(sender)) {
			throw new MimoException("Sender is required");
		}

		// The sender is encoded, so "my id" is sent as "my+id".
		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.DEFAULT) + "&sender=" + encodeToUTF8(sender));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToObject(objectJson);
	}

	@Override
	public SenderId findOne(Object sender) throws MimoException {
		
		// Null and values whose toString is empty are both rejected.
		if (isNullOrEmpty(sender)) {
			throw new MimoException("Sender is required");
		}

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ONE) + "&sender=" + encodeToUTF8(sender.toString()));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToObject(objectJson);
	}

	@Override
	public void delete(List senders) throws MimoException {

		try {
			StringBuilder stringBuilder = new StringBuilder();

			if (senders == null || senders.isEmpty()) {
				throw new MimoException("Group(s) name is required");
			}

			// Entries are encoded and comma-joined, with null or empty ones skipped. For example
			// ["alpha", "", "b 2"] gives "&senders=alpha,b+2".
			stringBuilder.append("&senders=");

			for (Object sender : senders) {
				if (!isNullOrEmpty(sender)) {
					stringBuilder.append(encodeToUTF8(sender.toString()));
					stringBuilder.append(",");
				}
			}

			// If every entry was skipped, "&senders=" goes out with no value.
			if (stringBuilder.toString().endsWith(",")) {
				stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
			}

			objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.DELETE) + stringBuilder);

			if (hasError()) {
				throw new MimoException(response().getDetails());
			}

		} catch (Exception ex) {
			// All failures, including the validation above, are rethrown with only their message.
			throw new MimoException(ex.getMessage());
		}		
	}
	
	/**
	 * Sends no size or page, so the result is whatever page the server returns.
	 */
	public Page<SenderId> findAllRequested() throws MimoException {

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL_REQUESTED));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}	
}
