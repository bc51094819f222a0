/*
 * Note operations. add and update POST the note to the mapped URL, findOne fetches a note by
 * title, and delete sends a comma-joined title list by GET. Each call stores the reply in
 * objectJson and throws the parsed details when hasError reports a failure.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Note;
import ao.it.mimo.api.exception.MimoException;

import java.util.List;

public class NoteService extends ServiceImpl<Note> {

	NoteService(String token) {
		super(token, Note.class);
	}

	public void add(Note entity) throws MimoException {

		if (entity == null) {
			throw new MimoException("Method parameter can not be null");
		}

		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.ADD), entity);

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

	}

	public void update(Note note) throws MimoException {

		if (note == null) {
			throw new MimoException("Note is required");
		}

		// Clears the record date on the caller's own object before posting, so it is never sent.
		note.setRecordDate(null);

		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.UPDATE), note);

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

	}

	@Override
	public Note findOne(Object value) throws MimoException {

		// The lookup key is the title, taken from toString and encoded as "&title=".
		if (isNullOrEmpty(value)) {
			throw new MimoException("Title is required");
		}

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ONE) + "&title=" + encodeToUTF8(value.toString()));

		if (hasError()) {
			throw new MimoException(response().getDetails());
		}

		return jsonConverter.convertStringToObject(objectJson);
	}

	@Override
	public void delete(List titles) throws MimoException {

		try {
			StringBuilder stringBuilder = new StringBuilder();

			if (titles == null || titles.isEmpty()) {
				throw new MimoException("Title name is required");
			}

			// Titles are encoded and comma-joined, so ["a b", null, "c"] gives "&titles=a+b,c".
			stringBuilder.append("&titles=");

			for (Object title : titles) {
				if (!isNullOrEmpty(title)) {

					stringBuilder.append(encodeToUTF8(title.toString()));
					stringBuilder.append(",");
				}
			}

			// A list of only null or empty titles leaves "&titles=" with no value.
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

}
