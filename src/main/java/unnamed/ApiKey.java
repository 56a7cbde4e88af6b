/*
 * The key an ApiManager files a client's callbacks under; keys are told apart by identity.
 */
package unnamed;

public final class ApiKey {
}
