package chat;

/** Where a lattice is with its desired room. */
public enum LatticeState { NONE, WAITING_FOR_ACCOUNT, JOINING, JOINED }
