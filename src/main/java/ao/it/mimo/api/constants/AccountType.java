/*
 * Lists the two account kinds a User can carry in its type field.
 */
package ao.it.mimo.api.constants;

public enum AccountType {

	PERSONAL, BUSINESS;

}
