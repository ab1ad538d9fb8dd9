/*
 * Saves customers through the real CustomerDialog on the JavaFX thread, by setting its private
 * input fields and calling its private save method by reflection. It then reads them back through
 * CustomerService to check how numbers are stored, that notes are kept, and that an edit updates
 * the same customer. A second test checks the static personal and organisation number rules on
 * Customer directly.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.models.Customer;
import se.syvolor.ledger.ui.dialogs.CustomerDialog;

class CustomerJobsTest extends DataFolderTest {

    @Test
    void newAndEditedCustomersAreListedWithNumbersFormattedAndNotesKept() throws Exception {
        // A private person with a short personal number and notes spanning two lines.
        save(null, false, "nameField", "Örjan Ek", "personalNumberField", "811218-9876",
            "notesArea", "Ring efter 17\nPortkod 1234");
        // An organisation number with spaces and no hyphen, which must be trimmed and formatted
        // when saved.
        save(null, true, "nameField", "Åkeri Berg AB", "organizationNumberField", " 5560360793 ",
            "cityField", "Umeå");
        Customer orjan = find("Örjan Ek");
        // Stored with the century added: 811218-9876 becomes 19811218-9876.
        assertEquals("19811218-9876", orjan.getPersonalNumber());
        assertEquals("Ring efter 17\nPortkod 1234", orjan.getNotes());
        assertFalse(orjan.isCompany());
        Customer akeri = find("Åkeri Berg AB");
        assertEquals("556036-0793", akeri.getOrganizationNumber());
        assertEquals("Umeå", akeri.getCity());
        assertTrue(akeri.isCompany());

        // Editing sets only notes and city, so the personal number stays as the dialog loaded it.
        save(orjan, false, "notesArea", "Flyttat", "cityField", "Luleå");
        Customer edited = find("Örjan Ek");
        // The same id, and still two customers, show that saving an edit updates the row rather
        // than adding one.
        assertEquals(orjan.getId(), edited.getId());
        assertEquals("Flyttat", edited.getNotes());
        assertEquals("Luleå", edited.getCity());
        assertEquals("19811218-9876", edited.getPersonalNumber());
        assertEquals(2, CustomerService.getAllCustomers().size());
    }

    @Test
    void personalAndOrganisationNumberRules() {
        // Both separators and the 12-digit forms are accepted. A day field of 78, which is 18 plus
        // 60, is accepted, and 000229 is 29 February of a leap year.
        for (String ok : List.of("811218-9876", "811218+9876", "198112189876", "19811218-9876", "811278-9873",
                "000229-1235")) {
            assertTrue(Customer.isValidPersonalNumber(ok), ok);
        }
        // 811218-9875 differs from a valid number only in its last digit. 810230 is 30 February,
        // 010229 is 29 February in a non-leap year, and 81121-89876 has the hyphen in the wrong
        // place.
        for (String bad : List.of("811218-9875", "810230-9872", "010229-1234", "81121-89876", "")) {
            assertFalse(Customer.isValidPersonalNumber(bad), bad);
        }
        assertEquals("19811218-9876", Customer.formatPersonalNumber("811218-9876"));
        // A "+" separator gives the 18 century instead of 19.
        assertEquals("18811218-9876", Customer.formatPersonalNumber("811218+9876"));
        assertEquals("19811218-9876", Customer.formatPersonalNumber("198112189876"));
        assertEquals("", Customer.formatPersonalNumber(""));
        assertEquals("", Customer.formatPersonalNumber(null));
        // Input that is not a number comes back unchanged, and null gives an empty string.
        assertEquals("okänt", Customer.formatPersonalNumber("okänt"));

        // A 16 prefix and surrounding spaces are accepted.
        for (String ok : List.of("556036-0793", "5560360793", "16556036-0793", " 556036-0793 ")) {
            assertTrue(Customer.isValidOrganizationNumber(ok), ok);
        }
        // 556036-0794 differs from a valid number only in its last digit, and a 17 prefix is
        // refused.
        for (String bad : List.of("556036-0794", "55603-60793", "175560360793", "")) {
            assertFalse(Customer.isValidOrganizationNumber(bad), bad);
        }
        // Formatting drops the 16 prefix and inserts the hyphen.
        assertEquals("556036-0793", Customer.formatOrganizationNumber("165560360793"));
        assertEquals("556036-0793", Customer.formatOrganizationNumber("5560360793"));
        assertEquals("", Customer.formatOrganizationNumber(""));
        assertEquals("AB Okänd", Customer.formatOrganizationNumber("AB Okänd"));
    }

    /**
     * Values come in pairs of private field name and text. The dialog is built and used on the
     * JavaFX thread because it creates controls.
     */
    private static void save(Customer existing, boolean company, String... fieldsAndValues) throws Exception {
        assertTrue(Fx.call(() -> {
            CustomerDialog dialog = existing == null ? new CustomerDialog() : new CustomerDialog(existing);
            ((CheckBox) field(dialog, "isCompanyCheckBox")).setSelected(company);
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                ((TextInputControl) field(dialog, fieldsAndValues[i])).setText(fieldsAndValues[i + 1]);
            }
            // saveCustomer is private, so it is called by reflection. Success is read from the
            // private saved flag, which must be true.
            Method save = CustomerDialog.class.getDeclaredMethod("saveCustomer");
            save.setAccessible(true);
            save.invoke(dialog);
            return (Boolean) field(dialog, "saved");
        }));
    }

    private static Customer find(String name) throws Exception {
        // Returns the first customer with exactly this name. If there is none, orElseThrow fails
        // the test.
        return CustomerService.getAllCustomers().stream()
            .filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }
}
