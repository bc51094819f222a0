/*
 * Builds the MIMO server endpoint addresses once, when the types load: each Url constant joins the
 * server root, the fixed context path and a resource path, and toString returns the result. The
 * server root is read from a system property with a fallback, so the property must be set before
 * Url is first used; changing it afterwards has no effect.
 */
package ao.it.mimo.api.service;

/**
 * Endereco do servidor MIMO: a propriedade de sistema mimo.server, ou o endereco por omissao
 */
interface Server {
    String SERVER = System.getProperty("mimo.server", "http://203.0.113.10:8080");
    String CONTEXT = "/mimosms/v1";
}

enum Url implements Server {

    /**
     * Has no query string, so nothing is appended; ACCOUNT_ADD and RECOVER_PASSWORD are the same.
     */
    LOGIN(SERVER + CONTEXT + "/user/login"),
    /**
     * Ends with an open query parameter, so callers must append the value directly after toString;
     * most constants below follow this pattern with token, username or phone.
     */
    LOGOUT(SERVER + CONTEXT + "/user/logout?token="),
    ACCOUNT_ADD(SERVER + CONTEXT + "/user/add"),
    ADD(SERVER + CONTEXT + "/resource/add?token="),
    UPDATE(SERVER + CONTEXT + "/resource/edit?token="),
    UPDATE_PASSWORD(SERVER + CONTEXT + "/resource/edit/password?token="),
    UPDATE_GENDER(SERVER + CONTEXT + "/resource/edit/gender?token="),
    UPDATE_BIRTHDAY(SERVER + CONTEXT + "/resource/edit/birthday?token="),
    UPDATE_PROVINCE(SERVER + CONTEXT + "/resource/edit/province?token="),
    UPDATE_CITY(SERVER + CONTEXT + "/resource/edit/city?token="),
    DISABLE(SERVER + CONTEXT + "/resource/disable?token="),
    UPDATE_NAME(SERVER + CONTEXT + "/resource/edit/name?token="),
    UPDATE_TYPE(SERVER + CONTEXT + "/resource/edit/type?token="),
    DELETE(SERVER + CONTEXT + "/resource/delete?token="),
    DELETE_ALL(SERVER + CONTEXT + "/resource/delete/all?token="),
    UPLOAD_PHOTO(SERVER + CONTEXT + "/file/upload/photo?token="),
    DELETE_CONTACTS_TO_GROUP(SERVER + CONTEXT + "/group/delete/contacts?token="),
    DELETE_ALL_CONTACTS_TO_GROUP(SERVER + CONTEXT + "/group/delete/contacts/all?token="),
    ADD_CONTACTS_TO_GROUP(SERVER + CONTEXT + "/group/add/contacts?token="),
    UPLOAD_CONTACT_BY_EXCEL(SERVER + CONTEXT + "/file/upload/excel?token="),
    DOWNLOAD_PHOTO(SERVER + CONTEXT + "/file/download/photo?token="),
    LIST_ONE(SERVER + CONTEXT + "/resource/list-one?token="),
    LIST_ALL(SERVER + CONTEXT + "/resource/list-all?token="),
    LIST_ALL_REQUESTED(SERVER + CONTEXT + "/resource/list-all/requested?token="),
    LIST_ALL_RECIPIENT(SERVER + CONTEXT + "/resource/list-all/recipients?token="),
    LIST_BY_RECIPIENT(SERVER + CONTEXT + "/resource/list-all/by-recipient?token="),
    LIST_BY_INTERVAL_DATE(SERVER + CONTEXT + "/resource/list-all/by-date?token="),
    SEND(SERVER + CONTEXT + "/message/send?token="),
    SEND_VERIFICATION_CODE(SERVER + CONTEXT + "/user/recover?username="),
    SEND_OTP_CODE(SERVER + CONTEXT + "/admin/otp/generate?phone="),
    VALID_OTP_CODE(SERVER + CONTEXT + "/admin/otp/validate?phone="),
    RECOVER_PASSWORD(SERVER + CONTEXT + "/user/recover/password"),
    REQUEST_SENDER_ID(SERVER + CONTEXT + "/sender-id/request?token="),
    DEFAULT(SERVER + CONTEXT + "/sender-id/default?token="),
    CREDIT_VIEW(SERVER + CONTEXT + "/credit?token="),
    CREDIT_TRANSFER(SERVER + CONTEXT + "/credit/transfer?token="),
    EXIST_BY_PHONE(SERVER + CONTEXT + "/user/exist?username="),
    /**
     * The trailing comma before the semicolon is legal and adds no constant.
     */
    CREDIT_RECHARGE(SERVER + CONTEXT + "/credit/recharge?token="),;


    private String link;

    Url(String link) {
        this.link = link;
    }

    /**
     * Returns the full address, so a constant can be concatenated straight into a request string.
     */
    @Override
    public String toString() {
        return this.link;
    }
}
