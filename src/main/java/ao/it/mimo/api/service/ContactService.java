/*
 * Manages a user's contacts on the remote API: adding one contact or a whole spreadsheet,
 * updating, finding by phone and deleting by a list of phones. Each method checks its input,
 * builds a request URL or body and sends it through bufferedReaderUtil. The reply is stored in the
 * shared objectJson field, and a failure reported by hasError becomes MimoException.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.exception.MimoException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class ContactService extends ServiceImpl<Contact> {

	/**
	 * Package-private, so instances can only be created from within this package.
	 */
	ContactService(String token) {
		super(token, Contact.class);
	}

	/**
	 * Regista um contato
	 * 
	 * @param contacto
	 */
	public void add(Contact contacto) throws MimoException {
		if (contacto == null)
			throw new MimoException("entity can not be null");

		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.ADD), contacto);

		if (hasError())
			throw new MimoException(response().getDetails());
	}

	/**
	 * Adiciona um ou varios contactos a partir de um ficheiro excel
	 * 
	 * @param excel
	 */
	public void addByExcelFile(File excel) throws MimoException {

		try {

			if (excel == null)
				throw new MimoException("File is required");

			// Only the extension is checked, case-insensitively, so Contacts.XLSX passes; the
			// contents are not inspected.
			String fileName = excel.getName().toLowerCase();

			if (!(fileName.endsWith(".xls") || fileName.endsWith(".xlsx")))
				throw new MimoException("File excel is required");

			// The buffer is sized from the file length cast to int and filled by a single read
			// call.
			byte[] excelData = new byte[(int) excel.length()];
			FileInputStream fis = new FileInputStream(excel);
			BufferedInputStream bis = new BufferedInputStream(fis);
			bis.read(excelData, 0, excelData.length);
			bis.close();

			// The upload URL is the fixed endpoint followed by the raw token, and the original
			// file name is sent along with the bytes.
			objectJson = bufferedReaderUtil.uploadFile(
					new StringBuilder(Url.UPLOAD_CONTACT_BY_EXCEL.toString()).append(token).toString(), excelData,
					excel.getName());

			if (hasError())
				throw new MimoException(response().getDetails());
		} catch (Exception e) {
			// The validation failures above are also caught here, printed and rethrown with the
			// same message.
			e.printStackTrace();
			throw new MimoException(e.getMessage());
		}
	}

	public void update(Contact contact) throws MimoException {

		if (contact == null)
			throw new MimoException("Contact is required");

		// The record date is set to null on the caller's own contact before it is posted.
		contact.setRecordDate(null);
		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.UPDATE), contact);

		if (hasError())
			throw new MimoException(response().getDetails());
	}

	/**
	 * Devolve um contacto a partir do numero de telefone
	 * 
	 * @param phone
	 * @return
	 */
	@Override
	public Contact findOne(Object phone) throws MimoException {

		if (isNullOrEmpty(phone))
			throw new MimoException("Phone is required");

		// The phone is URL-encoded and sent as the phone query parameter after the mapped list-one
		// URL.
		objectJson = bufferedReaderUtil.executeHttpGet(new StringBuilder(mapToUrl(Url.LIST_ONE)).append("&phone=")
				.append(encodeToUTF8(phone.toString())).toString());

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToObject(objectJson);
	}

	/**
	 * Excluir um conjunto de contactos
	 * 
	 * @param phones
	 */
	@Override
	public void delete(List phones) throws MimoException {

		try {
			StringBuilder stringBuilder = new StringBuilder();

			if (phones == null)
				throw new MimoException("Phone is required");

			stringBuilder.append("&phones=");
			// Null or empty entries are skipped, so ["923", "", "924"] yields &phones=923,924 once
			// the trailing comma is removed below; an empty list sends &phones= with no values.
			for (Object phone : phones) {
				if (!isNullOrEmpty(phone)) {
					stringBuilder.append(encodeToUTF8(phone.toString()));
					stringBuilder.append(",");
				}
			}

			if (stringBuilder.toString().endsWith(","))
				stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

			objectJson = bufferedReaderUtil
					.executeHttpGet(new StringBuilder(mapToUrl(Url.DELETE)).append(stringBuilder).toString());

			if (hasError())
				throw new MimoException(response().getDetails());
		} catch (Exception e) {
			throw new MimoException(e.getMessage());
		}
	}

}
