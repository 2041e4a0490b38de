/*
 * Keeps the login, password and domain of one Android system account as named attributes in two
 * in-memory lists, and moves them to and from AccountManager under the type from
 * R.string.account_type. create() registers the account, load() fills the lists from the system,
 * and save() writes the password back or creates the account when none matches. Before writing,
 * create() and save() remove every account of that type whose name differs from the login.
 * create() and load() reset the lists and leave only the login and password, so a domain must be
 * set again after them.
 */
package ru.bralelix.rtuclient.data.gateways.local_account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.bralelix.rtuclient.common.Attribute;
import ru.bralelix.rtuclient.common.RtuLog;
import ru.bralelix.rtuclient.core.R;

public class AndroidAccountManager {

    /**
     * Plain attributes, printed with their values by toString(). replaceAttribute() keeps one
     * entry per name, but addAttribute() appends without checking.
     */
    private final List<Attribute<?>> mAttributes = new LinkedList<>();
    /**
     * Attributes such as the password and domain, kept apart so toString() prints only their names
     * and never their values.
     */
    private final List<Attribute<?>> mSecuredAttributes = new LinkedList<>();

    public void reset() {
        clearAllAttributes();
    }

    /**
     * Создание аккаунта в системе с текущими полями и атрибутами
     */
    public boolean create(Context context) {
        // The attributes are copied into an array before the private create() calls reset(), so
        // the references survive the lists being cleared.
        List<Attribute<?>> allAttributes = new LinkedList<>();
        allAttributes.addAll(mAttributes);
        allAttributes.addAll(mSecuredAttributes);

        return create(context, allAttributes.toArray(new Attribute<?>[0]));
    }

    /**
     * Takes the attributes as arguments rather than from the lists, because it clears the lists on
     * entry.
     */
    private boolean create(Context context, Attribute<?>... attributes) {
        reset();

        // Инициализация полей для чтения из атрибутов
        Attribute<?> attrLogin = findAttribute(attributes, LoginAttribute.ATTR_NAME);
        if (attrLogin == null) {
            attrLogin = findAttribute(attributes,AndroidAccountManager.RtuLoginAttribute.ATTR_NAME);
        }

        Attribute<?> attrPassword = findAttribute(attributes, PasswordAttribute.ATTR_NAME);
        if (attrPassword == null) {
            attrPassword = findAttribute(attributes, RtuPasswordAttribute.ATTR_NAME);
        }

        // On a missing or empty login it returns false before touching the system, but the lists
        // are already empty because reset() ran first.
        if (attrLogin == null) return false;
        if (attrLogin.getStringValue().isEmpty()) return false;

        AccountManager mAccountManager = AccountManager.get(context);

        // Reuses the account whose name matches the login, ignoring case, after removing all
        // others of the type. A new account is added only when none matches.
        Account mAccount = eliminateAccountsExcept(context, attrLogin);
        if (mAccount == null) {
            mAccount = new Account(attrLogin.getStringValue(), context.getString(R.string.account_type));
            // The current password, if one is set, is written to the system together with the new
            // account.
            mAccountManager.addAccountExplicitly(mAccount,
                    attrPassword != null && attrPassword.getValue() != null ? attrPassword.getStringValue() : null, null);
        }
        ContentResolver.setIsSyncable(mAccount, ContactsContract.AUTHORITY, 1);

        // Only the login and, if present, the password are kept; every other attribute passed in
        // is dropped. addSecuredAttribute() ignores a null password.
        clearAllAttributes();
        addAttribute(attrLogin);
        addSecuredAttribute(attrPassword);

        return true;
    }

    /**
     * Загрузка информации об учётной записи из системы
     */
    public boolean load(Context context) {
        // Returns false and leaves the lists untouched when no account of the type exists.
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccountsByType(context.getString(R.string.account_type));
        if (accounts.length == 0) {
            // 0 records
            return false;
        }

        RtuLog.i("Load account, total: " + accounts.length);
        Account mAccount = null;

        // Prefers the account whose name equals the current login, ignoring case. With no login
        // set, or no match, the first account the system lists is used.
        if (getLogin() != null) {
            for (Account account : accounts) {
                if (getLogin().equalsIgnoreCase(account.name)) {
                    mAccount = account;
                    break;
                }
            }
        }

        if (mAccount == null) {
            mAccount = accounts[0];
        }
        RtuLog.i("Load account with name: " + mAccount.toString());

        // The lists are rebuilt from the system, so a domain or any other attribute set before
        // load() is lost. AccountManager.getPassword() can return null.
        reset();
        addAttribute(new LoginAttribute(mAccount.name));
        addSecuredAttribute(new PasswordAttribute(mAccountManager.getPassword(mAccount)));

        return true;
    }

    /**
     * Сохранение информации об учётной записи в системе
     */
    public boolean save(Context context) {
        // Only the plain login attribute is read, not rtu_login. A login of spaces only returns
        // false.
        Attribute<?> login = findAttribute(LoginAttribute.ATTR_NAME);
        if (login == null) return false;
        if (login.getStringValue().trim().isEmpty()) return false;

        // Other accounts are removed here before anything is written, even when the method later
        // returns false for a missing password.
        Account mAccount = eliminateAccountsExcept(context, login);
        if(mAccount == null ) {
            return create(context, findAttribute(LoginAttribute.ATTR_NAME), findSecuredAttribute(PasswordAttribute.ATTR_NAME));
        } else {
            Attribute<?> pass_base = findSecuredAttribute(PasswordAttribute.ATTR_NAME);
            if(pass_base == null) return false;

            AccountManager mAccountManager = AccountManager.get(context);

            // For an existing account only the password reaches the system; the domain stays in
            // memory only.
            mAccountManager.setPassword(mAccount, ((AndroidAccountManager.PasswordAttribute) pass_base).getStringValue());
        }

        return true;
    }

    /**
     * Удаляет первый аккаунт данного типа
     */
    public void remove(Context context) {
        // Ignores the current login: with several accounts of the type, whichever the system lists
        // first is removed, asynchronously and without a callback.
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccountsByType(context.getString(R.string.account_type));
        if(accounts.length == 0) return;
        mAccountManager.removeAccount(accounts[0], null, null);
    }

    /**
     * Reports false and changes nothing when the new login equals the current one. Otherwise it
     * removes the first account of the type, and in the callback stores the new login, creates the
     * account with the current password, sets the domain and reports true. It needs at least one
     * existing account and a non-null rtuLogin.
     */
    public void updateRtuCredentials(Context context, String rtuLogin, String rtuDomain, AccountUpdateListener listener) {
        AccountManager mAccountManager = AccountManager.get(context);
        Account account = mAccountManager.getAccountsByType(context.getString(R.string.account_type))[0];
        if (rtuLogin.equals(getRtuLogin())){
            if (listener != null) {
                listener.onOperationCompleted(false);
            }
        } else {
            // The callback runs after the old account is gone. Because create() resets the lists,
            // the domain is set again after it.
            mAccountManager.removeAccount(account, future -> {
                setRtuLogin(rtuLogin);
                create(context);
                setRtuDomain(rtuDomain);
                if (listener != null) {
                    listener.onOperationCompleted(true);
                }
            }, null);
        }
    }

    public void setLogin(String login) {
        replaceAttribute(new LoginAttribute(login));
    }

    public void setPassword(String password) {
        replaceSecuredAttribute(new PasswordAttribute(password));
    }

    public String getLogin() {
        return getAttributeStringValue(LoginAttribute.ATTR_NAME);
    }

    public String getPassword() {
        return getSecuredAttributeStringValue(PasswordAttribute.ATTR_NAME);
    }

    /**
     * Reads the same login entry as getLogin(); the rtu login and password accessors share the
     * login and password attributes.
     */
    public String getRtuLogin() {
        return getAttributeStringValue(LoginAttribute.ATTR_NAME);
    }

    public String getRtuPassword() {
        return getSecuredAttributeStringValue(PasswordAttribute.ATTR_NAME);
    }

    public String getRtuDomain() {
        return getSecuredAttributeStringValue(RtuDomainAttribute.ATTR_NAME);
    }
    public void setRtuLogin(String rtuLogin) {
        replaceAttribute(new LoginAttribute(rtuLogin));
    }

    public void setRtuPassword(String rtuPassword) {
        replaceSecuredAttribute(new PasswordAttribute(rtuPassword));
    }

    public void setRtuDomain(String rtuDomain) {
        replaceSecuredAttribute(new RtuDomainAttribute(rtuDomain));
    }

    protected final String getAttributeStringValue(String type) {
        return getAttributeStringValue(type, null);
    }

    protected final String getAttributeStringValue(String type, String defaultValue) {
        Attribute<?> attr = findAttribute(type);
        return attr != null ? attr.getStringValue() : defaultValue;
    }

    protected final String getSecuredAttributeStringValue(String type) {
        return getSecuredAttributeStringValue(type, null);
    }

    protected final String getSecuredAttributeStringValue(String type, String defaultValue) {
        Attribute<?> attr = findSecuredAttribute(type);
        return attr != null ? attr.getStringValue() : defaultValue;
    }

    public Attribute<?> findAttribute(String type) {
        return findAttribute(mAttributes, type);
    }

    protected Attribute<?> findSecuredAttribute(String type) {
        return findAttribute(mSecuredAttributes, type);
    }

    public List<Attribute<?>> getAttributes() {
        return Collections.unmodifiableList(mAttributes);
    }

    public Attribute<?> replaceAttribute(Attribute<?> attribute) {
        return replaceAttribute(mAttributes, attribute);
    }

    protected List<Attribute<?>> getSecuredAttributes() {
        return Collections.unmodifiableList(mSecuredAttributes);
    }

    /**
     * Appends even when an attribute with that name exists; the find methods then return the
     * earlier one.
     */
    protected void addAttribute(Attribute<?> attribute) {
        if (attribute == null) return;
        mAttributes.add(attribute);
    }

    protected void addSecuredAttribute(Attribute<?> attribute) {
        if (attribute == null) return;
        mSecuredAttributes.add(attribute);
    }

    protected Attribute<?> replaceSecuredAttribute(Attribute<?> attribute) {
        return replaceAttribute(mSecuredAttributes, attribute);
    }

    protected void clearAllAttributes() {
        mAttributes.clear();
        mSecuredAttributes.clear();
    }

    protected final Account eliminateAccountsExcept(Context context, Attribute<?> attribute) {
        if (attribute == null) return null;
        return eliminateAccountsExcept(context, attribute.getStringValue());
    }

    /**
     * Removes every account of the type whose name does not equal value, ignoring case. Matching
     * accounts are kept and the last match is returned. For example, with accounts "User" and
     * "other" and value "user", "other" is removed and "User" is returned.
     */
    protected final Account eliminateAccountsExcept(Context context, String value) {
        if (value == null || value.trim().isEmpty()) return null;

        AccountManager mAccountManager = AccountManager.get(context);

        Account[] mAccounts = mAccountManager.getAccountsByType(context.getString(R.string.account_type));

        Account account = null;
        for (Account acc : mAccounts) {
            if (value.equalsIgnoreCase(acc.name)) {
                account = acc;
                continue;
            }
            mAccountManager.removeAccount(acc, null, null);
        }
        return account;
    }

    protected final Account findAccountByLogin(Context context, Attribute<?> attribute) {
        if (attribute == null) return null;
        return findAccountByLogin(context, attribute.getStringValue());
    }

    /**
     * Unlike eliminateAccountsExcept(), the match here is case-sensitive and nothing is removed.
     * The first exact match is returned.
     */
    protected final Account findAccountByLogin(Context context, String value) {
        if (value == null || value.trim().isEmpty()) return null;
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] mAccounts = mAccountManager.getAccountsByType(context.getString(R.string.account_type));

        for (Account acc : mAccounts) {
            if (acc.name.equals(value)) return acc;
        }
        return null;
    }

    @Override
    public String toString() {
        // Produces, for example, "[login=user1, has password, has rtu_domain]": plain attributes
        // with their values first, then secured ones by name only.
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        boolean first = true;

        for (Attribute<?> attr : mAttributes) {
            if (first)
                first = false;
            else
                sb.append(", ");

            sb.append(attr.getName());
            sb.append("=");
            sb.append(attr.getStringValue());
        }
        for (Attribute<?> attr : mSecuredAttributes) {
            if (first)
                first = false;
            else
                sb.append(", ");

            sb.append("has ");
            sb.append(attr.getName());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns the first attribute whose name equals type exactly. A null array or type gives null,
     * and null elements are skipped.
     */
    public static Attribute<?> findAttribute(Attribute<?>[] all, String type) {
        if (all == null || type == null) return null;
        for (Attribute<?> a : all) {
            if (a == null) continue;
            if (type.equals(a.getName())) return a;
        }
        return null;
    }

    public static Attribute<?> findAttribute(final List<Attribute<?>> all, String type) {
        if (all == null || type == null) return null;
        for (Attribute<?> a : all) {
            if (a == null) continue;
            if (type.equals(a.getName())) return a;
        }
        return null;
    }

    /**
     * Removes the first attribute with the new one's name and appends the new one at the end, so
     * replacing changes the order. Returns the removed attribute or null; a null list or attribute
     * changes nothing.
     */
    public static Attribute<?> replaceAttribute(final List<Attribute<?>> list, Attribute<?> newAttr) {
        if (list == null || newAttr == null) return null;
        Attribute<?> oldAttr = findAttribute(list, newAttr.getName());
        if (oldAttr != null) list.remove(oldAttr);
        list.add(newAttr);
        return oldAttr;
    }

    /**
     * These subclasses fix the name under which a value is stored; the no-argument constructors
     * use an empty string as the value.
     */
    public static final class LoginAttribute extends Attribute.StringAttribute {

        public static final String ATTR_NAME = "login";

        public LoginAttribute() {
            this("");
        }

        public LoginAttribute(String login) {
            super(ATTR_NAME, login);
        }
    }

    public static final class PasswordAttribute  extends Attribute.StringAttribute {

        public static final String ATTR_NAME = "password";

        public PasswordAttribute() {
            this("");
        }

        public PasswordAttribute(String password) {
            super(ATTR_NAME, password);
        }
    }

    public static final class RtuLoginAttribute extends Attribute.StringAttribute {

        public static final String ATTR_NAME = "rtu_login";

        public RtuLoginAttribute() {
            this("");
        }

        public RtuLoginAttribute(String login) {
            super(ATTR_NAME, login);
        }
    }

    public static final class RtuPasswordAttribute  extends Attribute.StringAttribute {

        public static final String ATTR_NAME = "rtu_password";

        public RtuPasswordAttribute() {
            this("");
        }

        public RtuPasswordAttribute(String password) {
            super(ATTR_NAME, password);
        }
    }

    public static final class RtuDomainAttribute  extends Attribute.StringAttribute {

        public static final String ATTR_NAME = "rtu_domain";

        public RtuDomainAttribute() {
            this("");
        }

        public RtuDomainAttribute(String rtuDomain) {
            super(ATTR_NAME, rtuDomain);
        }
    }


    /**
     * Receives true when updateRtuCredentials() replaced the account and false when the login was
     * unchanged.
     */
    public interface AccountUpdateListener {
        void onOperationCompleted(boolean updated);
    }
}
