package se.syvolor.ledger.utils;

import java.sql.SQLException;

/** Exception thrown when a business rule definitely has been violated.
 *
 */
public class RegelBrott extends SQLException {

	private static final long serialVersionUID = 1L;

	/**
	 * Being an SQLException, it passes through code that declares or catches SQLException.
	 */
	public RegelBrott(String message) {
		super(message);
	}

}
