/*
 * Manages contact groups on the remote API: creating, editing, renaming, deleting and listing
 * groups, and adding or removing contacts by a phone list or a spreadsheet upload. Each method
 * checks its input, builds a URL or body and sends it through bufferedReaderUtil. It stores the
 * reply in the shared objectJson field and throws MimoException when hasError reports a failure.
 * Lists of names or phones are joined by convertToStringBuilder into a comma-separated &names=
 * parameter. Most callers rename that parameter in place to &groups= or &phones= before appending
 * it to the URL.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupService extends ServiceImpl<Group> {

	public GroupService(String token) {
		super(token, Group.class);
	}

	/**
	 * Cria um novo grupo de contactos
	 * 
	 * @param grupo
	 */
	public void add(Group grupo) throws MimoException {
		if (grupo == null)
			throw new MimoException("Group is required");

		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.ADD), grupo);

		if (hasError())
			throw new MimoException(response().getDetails());
	}

	/**
	 * Adiciona contactos a um grupo de contactos
	 * 
	 * @param grupo
	 */
	public void edit(Group grupo) throws MimoException {

		if (grupo == null)
			throw new MimoException("Group is required");

		// Only saved groups with an id of at least 1 can be edited; a group with a null id is
		// rejected.
		if (grupo.getId() == null || grupo.getId() < 1)
			throw new MimoException("Cannot edit this group");

		// Record dates are set to null on the group and on every contact in it, which changes the
		// caller's objects; getContacts must not return null here.
		grupo.setRecordDate(null);
		grupo.getContacts().forEach(contacto -> {
			contacto.setRecordDate(null);
		});

		System.out.println(new StringBuilder("Contactos adicionados ao grupo: ").append(grupo.getName()).toString());

		// The whole group, contacts included, is posted to the update URL.
		objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.UPDATE), grupo);

		if (hasError()) {
			System.out.println("Ocorreu um erro na execução");
			throw new MimoException(response().getDetails());
		}
	}

	/**
	 * Actualiza o nome de um grupo
	 * 
	 * @param currentName
	 * @param newName
	 */
	public void updateName(String currentName, String newName) throws MimoException {

		if (currentName == null || currentName.trim().isEmpty())
			throw new MimoException("Actual name is required");

		if (newName == null || newName.trim().isEmpty())
			throw new MimoException("New name is required");

		// Both names are URL-encoded, giving &name=old&new-name=new after the mapped update-name
		// URL.
		StringBuilder stringBuilder = new StringBuilder("&name=");
		stringBuilder.append(encodeToUTF8(currentName));
		stringBuilder.append("&new-name=");
		stringBuilder.append(encodeToUTF8(newName));

		objectJson = bufferedReaderUtil
				.executeHttpGet(new StringBuilder(mapToUrl(Url.UPDATE_NAME)).append(stringBuilder.toString()).toString());

		if (hasError())
			throw new MimoException(response().getDetails());
	}

	/**
	 * Adiciona um ou varios contactos a um ou mais grupos a partir de um ficheiro o
	 * qual possui todos os contactos
	 * 
	 * @param excel
	 * @param groupsName
	 */
	public void addContactsToGoups(File excel, List<String> groupsName) throws MimoException {
		try {

			if (excel == null)
				throw new MimoException("File is required");

			// Only the extension is checked, case-insensitively; the contents are not inspected.
			String fileName = excel.getName().toLowerCase();

			if (!(fileName.endsWith(".xls") || fileName.endsWith(".xlsx")))
				throw new MimoException("File excel is required");

			if (groupsName == null)
				throw new MimoException("Group(s) name is required");

			StringBuilder stringBuilder = convertToStringBuilder(groupsName);
			// Characters 1 to 5 of &names=... are the word names, so this turns it into
			// &groups=...; e.g. ["A", "B"] becomes &groups=A,B.
			stringBuilder.replace(1, 6, "groups");

			// The whole file is read into a buffer sized by its length cast to int, using a single
			// read call.
			byte[] excelData = new byte[(int) excel.length()];
			FileInputStream fis = new FileInputStream(excel);
			BufferedInputStream bis = new BufferedInputStream(fis);
			bis.read(excelData, 0, excelData.length);
			bis.close();

			// The upload URL is the fixed endpoint plus the raw token, then the groups parameter;
			// the original file name is sent with the bytes.
			objectJson = bufferedReaderUtil
					.uploadFile(new StringBuilder(Url.ADD_CONTACTS_TO_GROUP.toString()).append(token)
							.append(stringBuilder.toString()).toString(), excelData, excel.getName());

			if (hasError())
				throw new MimoException(response().getDetails());
		} catch (Exception e) {
			// The validation failures above are caught here too, printed and rethrown with the
			// same message.
			e.printStackTrace();
			throw new MimoException(e.getMessage());
		}
	}

	/**
	 * Adiciona um ou varios contactos a um ou mais grupo
	 * 
	 * @param phones
	 * @param groupsName
	 */
	public void addContactsToGoups(List<String> phones, List<String> groupsName) throws MimoException {
		try {
			// Both lists must be non-empty, but null or empty entries are skipped later, so a list
			// of only empty strings still sends an empty parameter.
			if (phones == null || phones.isEmpty())
				throw new MimoException("Contacts phone is required");

			if (groupsName == null || groupsName.isEmpty())
				throw new MimoException("Groups name is required");

			StringBuilder stringBuilderGrupos = convertToStringBuilder(groupsName);
			stringBuilderGrupos.replace(1, 6, "groups");

			StringBuilder stringBuilderContactos = convertToStringBuilder(phones);
			// The same in-place rename turns &names= into &phones=, giving a query such as
			// &groups=A&phones=923,924.
			stringBuilderContactos.replace(1, 6, "phones");

			objectJson = bufferedReaderUtil.executeHttpGet(
					new StringBuilder(mapToUrl(Url.ADD_CONTACTS_TO_GROUP)).append(stringBuilderGrupos.toString())
							.append(stringBuilderContactos).toString());

			if (hasError())
				throw new MimoException(response().getDetails());
		} catch (Exception e) {
			e.printStackTrace();
			throw new MimoException(e.getMessage());
		}
	}

	/**
	 * Exclui um ou varios contactos a um ou mais grupo
	 * 
	 * @param phones
	 * @param groupsName
	 */
	public void deleteContactsFromGroups(List<String> phones, List<String> groupsName) throws MimoException {
		try {
			if (phones == null || phones.isEmpty())
				throw new MimoException("Contacts phone is required");

			if (groupsName == null || groupsName.isEmpty())
				throw new MimoException("Groups name is required");

			StringBuilder stringBuilderGrupos = convertToStringBuilder(groupsName);
			// The query layout matches addContactsToGoups; only the target URL differs.
			stringBuilderGrupos.replace(1, 6, "groups");

			StringBuilder stringBuilderContactos = convertToStringBuilder(phones);
			stringBuilderContactos.replace(1, 6, "phones");

			objectJson = bufferedReaderUtil.executeHttpGet(
					new StringBuilder(mapToUrl(Url.DELETE_CONTACTS_TO_GROUP)).append(stringBuilderGrupos.toString())
							.append(stringBuilderContactos).toString());

			if (hasError())
				throw new MimoException(response().getDetails());
		} catch (Exception e) {
			e.printStackTrace();
			throw new MimoException(e.getMessage());
		}
	}

	/**
	 * Excluir todos contactos a um ou mais grupo
	 * 
	 * @param groupsName
	 */
	public void deleteAllContactsFromGroups(List<String> groupsName) throws MimoException {
		try {
			if (groupsName == null || groupsName.isEmpty())
				throw new MimoException("Groups name is required");

			StringBuilder stringBuilderGrupos = convertToStringBuilder(groupsName);
			// The request carries only the groups parameter, with no phones.
			stringBuilderGrupos.replace(1, 6, "groups");

			objectJson = bufferedReaderUtil.executeHttpGet(new StringBuilder(mapToUrl(Url.DELETE_ALL_CONTACTS_TO_GROUP))
					.append(stringBuilderGrupos.toString()).toString());

			if (hasError())
				throw new MimoException(response().getDetails());
		} catch (Exception e) {
			e.printStackTrace();
			throw new MimoException(e.getMessage());
		}
	}

	/**
	 * Devolve um grupo de a partir do nome
	 * 
	 * @param value
	 * @return
	 */
	@Override
	public Group findOne(Object value) throws MimoException {

		if (isNullOrEmpty(value))
			throw new MimoException("Group name is required");

		// The name is URL-encoded before it is sent as the name query parameter.
		String name = encodeToUTF8(value.toString());

		objectJson = bufferedReaderUtil
				.executeHttpGet(new StringBuilder(mapToUrl(Url.LIST_ONE)).append("&name=").append(name).toString());

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToObject(objectJson);
	}

	/**
	 * Excuir um conjunto de grupo de contactos
	 * 
	 * @param gruposName
	 */
	@Override
	public void delete(List gruposName) throws MimoException {

		try {
			// Unlike the other callers, this one keeps the parameter as &names=; a null list fails
			// inside the loop and surfaces as MimoException.
			StringBuilder stringBuilder = convertToStringBuilder(gruposName);

			objectJson = bufferedReaderUtil
					.executeHttpGet(new StringBuilder(mapToUrl(Url.DELETE)).append(stringBuilder).toString());

			if (hasError())
				throw new MimoException(response().getDetails());
		} catch (Exception e) {
			throw new MimoException(e.getMessage());
		}
	}

	/**
	 * Joins non-empty entries as URL-encoded, comma-separated values after &names= and drops the
	 * trailing comma. For example, ["A", null, "", "B"] gives &names=A,B, and a list of only empty
	 * entries gives just &names=. A null list throws NullPointerException in the loop.
	 */
	private StringBuilder convertToStringBuilder(List<String> groupsName) throws MimoException {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("&names=");
		for (Serializable groupName : groupsName) {
			if (!isNullOrEmpty(groupName)) {
				stringBuilder.append(encodeToUTF8(groupName.toString()));
				stringBuilder.append(",");
			}
		}

		if (stringBuilder.toString().endsWith(","))
			stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

		return stringBuilder;
	}

	public Page<Group> findAll(boolean showTotalContacts) throws MimoException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The total-contacts flag is the only parameter sent, carrying the caller's true or false.
		parameters.put("total-contacts", showTotalContacts);

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL, parameters));

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	public Page<Group> findAll(Long size, Long page, boolean showTotalContacts) throws MimoException {

		// The paging map comes from addParametterToUrl with the filter flag off, and
		// total-contacts is then added to it.
		Map<String, Object> parameters = addParametterToUrl(size, page, "", false);
		parameters.put("total-contacts", showTotalContacts);

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL, parameters));

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

	public Page<Group> findAll(Long size, Long page, String filter, boolean showTotalContacts) throws MimoException {

		// With the filter flag on, addParametterToUrl also receives the filter; total-contacts is
		// added afterwards.
		Map<String, Object> parameters = addParametterToUrl(size, page, filter, true);
		parameters.put("total-contacts", showTotalContacts);

		objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ALL, parameters));

		if (hasError())
			throw new MimoException(response().getDetails());

		return jsonConverter.convertStringToPageOfObject(objectJson);
	}

}
