/*
 * Reads every customer row, ordered by name, into one Customer object per row. The connection,
 * statement and result set are closed together when the method ends.
 */
package se.syvolor.ledger.services;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.models.Customer;

/**
 * CustomerService - Service class for all customer-related database operations
 */
public class CustomerService {
    
    /**
     * Columns are read by name, so a column missing from customers makes the getter throw
     * SQLException and no list is returned.
     */
    public static List<Customer> getAllCustomers() throws SQLException {
        List<Customer> customers = new ArrayList<>();
        String sql = "SELECT * FROM customers ORDER BY name";
        
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            // An empty table gives an empty list rather than null.
            while (rs.next()) {
                Customer customer = new Customer();
                customer.setId(rs.getInt("id"));
                customer.setName(rs.getString("name"));
                customer.setPersonalNumber(rs.getString("personal_number"));
                customer.setOrganizationNumber(rs.getString("organization_number"));
                customer.setAddress(rs.getString("address"));
                customer.setPostalCode(rs.getString("postal_code"));
                customer.setCity(rs.getString("city"));
                customer.setEmail(rs.getString("email"));
                customer.setPhone(rs.getString("phone"));
                customer.setNotes(rs.getString("notes"));
                // Only the value 1 marks a company. 0, any other number and SQL NULL, which getInt
                // reads as 0, all give false.
                customer.setCompany(rs.getInt("is_company") == 1);
                customers.add(customer);
            }
        }
        
        return customers;
    }
}
