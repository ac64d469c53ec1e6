// Stand-in for the conferencing service's account records: stubs/accounts.properties, read by the stand-in servers
// that the tests and the start command run.
package stubs;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Accounts {

    public static class Account {
        public final String accessNumber;
        public final String accessCode;
        public final String passCode;
        public final List<String> internationalNumbers;

        Account(String accessNumber, String accessCode, String passCode, List<String> internationalNumbers) {
            this.accessNumber = accessNumber;
            this.accessCode = accessCode;
            this.passCode = passCode;
            this.internationalNumbers = internationalNumbers;
        }

        boolean hasNumber(String digits) {
            for (String number : internationalNumbers) {
                if (PhoneNumberUtil.normalizeDigitsOnly(number).equals(digits)) {
                    return true;
                }
            }
            return PhoneNumberUtil.normalizeDigitsOnly(accessNumber).equals(digits);
        }
    }

    public static final List<Account> ALL = load();

    private static List<Account> load() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("stubs/accounts.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<Account> accounts = new ArrayList<Account>();
        for (int i = 1; p.getProperty(i + ".accessNumber") != null; i++) {
            accounts.add(new Account(p.getProperty(i + ".accessNumber"), p.getProperty(i + ".accessCode"),
                    p.getProperty(i + ".passCode"), Arrays.asList(p.getProperty(i + ".internationalNumbers").split(";"))));
        }
        return accounts;
    }

    /** The account with this access code whose access number or an international number matches in digits, or null. */
    public static Account find(String accessNumber, String accessCode) {
        if (accessNumber != null) {
            String digits = PhoneNumberUtil.normalizeDigitsOnly(accessNumber);
            for (Account account : ALL) {
                if (account.accessCode.equals(accessCode) && account.hasNumber(digits)) {
                    return account;
                }
            }
        }
        return null;
    }
}
