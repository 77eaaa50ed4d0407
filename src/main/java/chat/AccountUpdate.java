/*
 * Carries the account that Lattice.applyAccountUpdate installs on a lattice.
 */
package chat;

/** A new account for a lattice. */
public final class AccountUpdate {
    public final LatticeAccount account;

    public AccountUpdate(LatticeAccount account) {
        this.account = account;
    }
}
