/*
 * Provides static methods that construct a new service on each call; every service except the
 * account service is given the caller's token string.
 */
package ao.it.mimo.api.service;

public class ServiceFactory {

    /**
     * Needs no token, unlike every other method here.
     */
    public static AccountService createAccountService() {
        return new AccountService();
    }

    /**
     * No check is made on the token here; a null is passed on as is.
     */
    public static UserService createUserService(String token) {
        return new UserService(token);
    }

    public static SenderIdService createSenderIdService(String token) {
        return new SenderIdService(token);
    }

    public static CreditService createCreditService(String token) {
        return new CreditService(token);
    }

    public static ContactService createContactService(String token) {
        return new ContactService(token);
    }

    public static GroupService createGroupService(String token) {
        return new GroupService(token);
    }

    public static NoteService createNoteService(String token) {
        return new NoteService(token);
    }

    public static MessageService createMessageService(String token) {
        return new MessageService(token);
    }
}
