/*
 * Keeps a set of secret strings in insertion order. Each is stored encrypted in innerSet, with a
 * lazily filled decrypted twin in unencryptedSet used for lookups, equality and iteration. Each
 * newly added value is also registered with a Redactor, so redactSecureValues can mask it inside
 * arbitrary text. Values can be added but not removed one by one; clear empties all three
 * structures. After setUnmodifiable, add, addAll and clear throw UnsupportedOperationException,
 * while the copy constructor and deserialization yield a modifiable set again.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.plugin_command.redaction.Redactor;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SecurePropSet implements Serializable {
    
    private static final long serialVersionUID = 8720425626031124899L;
    
    /**
     * Encrypted values, the only set that is serialized.
     */
    private Set<String> innerSet;
    
    /**
     * Not serialized; refilled from innerSet during deserialization.
     */
    private transient Set<String> unencryptedSet;
    
    private transient boolean modifiable;
    
    /**
     * Transient, so readObject rebuilds it from the decrypted values.
     */
    private transient Redactor redactor;
    
    public SecurePropSet() {
        this.innerSet = new LinkedHashSet<String>();
        this.unencryptedSet = new LinkedHashSet<String>();
        this.modifiable = true;
        this.redactor = new Redactor();
    }
    
    public SecurePropSet(SecurePropSet original) {
        this.innerSet = original.getInnerSet();
        this.unencryptedSet = original.getUnencryptedSet();
        this.modifiable = true;
        // The redactor is seeded with the copied decrypted values, so it masks the same text as
        // the original's.
        this.redactor = new Redactor(this.unencryptedSet);
    }

    public boolean add(String value)
        throws UnsupportedOperationException {
        this.checkIfModifiable();
        // Fill the decrypted twin before adding. If a first add landed in an empty unencryptedSet
        // while innerSet still held values, the set would then count as filled, and the older
        // values would never be decrypted into it.
        initializeUnencryptedSet();
        // The input passes through decrypt, and the result is what unencryptedSet compares, so
        // duplicates are judged on decrypted text. Only a value new to that set is registered with
        // the redactor and stored, re-encrypted, in innerSet.
        String unsecureValue = this.unsecureValue(value);
        boolean result = this.unencryptedSet.add(unsecureValue);
        if (result) {
            this.redactor.addSecureProperty(unsecureValue);
            String secureValue = this.secureValue(unsecureValue);
            this.innerSet.add(secureValue);
        }
        return result;
    }

    public boolean addAll(Collection<String> values)
        throws UnsupportedOperationException {
        this.checkIfModifiable();
        initializeUnencryptedSet();
        boolean result = false;
        for (String value : values) {
            // add comes first so it runs for every value; with result first, || would skip all
            // later adds once one succeeded. For values a and b where a is new, b is still added.
            result = this.add(value) || result;
        }
        return result;
    }

    public void clear()
        throws UnsupportedOperationException {
        this.checkIfModifiable();
        // No lazy fill is needed here, since both sets and the redactor's secure properties are
        // emptied together.
        this.unencryptedSet.clear();
        this.innerSet.clear();
        this.redactor.clearSecureProperties();
    }

    public boolean contains(String value) {
        initializeUnencryptedSet();
        return this.unencryptedSet.contains(value);
    }

    public boolean containsAll(Collection<String> values) {
        initializeUnencryptedSet();
        return this.unencryptedSet.containsAll(values);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurePropSet)) {
            return false;
        }
        SecurePropSet set = (SecurePropSet) obj;
        
        if (!this.getUnmodifiableUnencryptedSet().equals(set.getUnmodifiableUnencryptedSet())) {
            return false;
        }
        return true;
    }

    protected Set<String> getInnerSet() {
        return new LinkedHashSet<String>(this.innerSet);
    }
    
    public Set<String> getUnmodifiableUnencryptedSet() {
        initializeUnencryptedSet();
        return Collections.unmodifiableSet(this.unencryptedSet);
    }
    
    protected Set<String> getUnencryptedSet() {
        initializeUnencryptedSet();
        return new LinkedHashSet<String>(this.unencryptedSet);
    }

    @Override
    public int hashCode() {
        return this.getUnmodifiableUnencryptedSet().hashCode();
    }

    /**
     * Size and emptiness read innerSet, so nothing has to be decrypted.
     */
    public boolean isEmpty() {
        return this.innerSet.isEmpty();
    }

    public boolean isModifiable() {
        return this.modifiable;
    }
    
    /**
     * The iterator returns decrypted values.
     */
    public Iterator<String> insecureIterator() {
        initializeUnencryptedSet();
        return Collections.unmodifiableSet(this.unencryptedSet).iterator();
    }
    
    /**
     * The iterator returns the stored, encrypted values.
     */
    public Iterator<String> secureIterator() {
        return Collections.unmodifiableSet(this.innerSet).iterator();
    }

    /**
     * This operation is not supported by SecurePropSet.
     */
    public boolean remove(String value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * This operation is not supported by SecurePropSet.
     */
    public boolean removeAll(Collection<String> values) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * This operation is not supported by SecurePropSet.
     */
    public boolean retainAll(Collection<String> values) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    public void setUnmodifiable() {
        if (this.isModifiable()) {
            this.modifiable = false;
            // unencryptedSet is filled before it is wrapped, because the lazy fill adds to it and
            // would throw on an unmodifiable set.
            this.innerSet = Collections.unmodifiableSet(this.innerSet);
            this.initializeUnencryptedSet();
            this.unencryptedSet = Collections.unmodifiableSet(this.unencryptedSet);
        }
    }

    public int size() {
        return this.innerSet.size();
    }

    public Object[] toArray() {
        initializeUnencryptedSet();
        return this.unencryptedSet.toArray();
    }

    public String[] toArray(String[] values) {
        initializeUnencryptedSet();
        return this.unencryptedSet.toArray(values);
    }
    
    public String redactSecureValues(String input) {
        return this.redactor.redact(input);
    }
    
    private void checkIfModifiable() throws UnsupportedOperationException {
        if (!this.isModifiable()) {
            throw new UnsupportedOperationException("Cannot update SecurePropSet after setting unmodifiable");
        }
    }
    
    private void initializeUnencryptedSet() {
        if (!isUnencryptedSetInitialized()) {
            for (String value : this.innerSet) {
                this.unencryptedSet.add(this.unsecureValue(value));
            }
        }
    }
    
    /**
     * Counts as filled when the decrypted set has any element or there is nothing encrypted to
     * decrypt. For example, with three stored values and an empty decrypted set, the next call
     * decrypts all three.
     */
    private boolean isUnencryptedSetInitialized() {
        return this.unencryptedSet.size() != 0 || this.innerSet.size() <= 0;
    }
    
    private String secureValue(String value) {
        String result = value;
        try {
            // A value that CryptStringUtil already reports as encrypted is kept as is rather than
            // encrypted again.
            if (!CryptStringUtil.isEncrypted(result)) {
                result = CryptStringUtil.encrypt(result);
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Error encrypting property");
        }
        return result;
    }
    
    private String unsecureValue(String value) {
        String result = value;
        try {
            result = CryptStringUtil.decrypt(result);
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Error decrypting property");
        }
        return result;
    }
    
    /**
     * readObject called by deserialization.
     * This allows the deserialized object to be modifiable.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // innerSet may have been written as an unmodifiable wrapper, so it is copied into a
        // LinkedHashSet to allow adds again.
        this.innerSet = new LinkedHashSet<String>(this.innerSet);
        // The transient set is null after default deserialization. It must exist before
        // getUnencryptedSet, which fills it by decrypting innerSet and then seeds the new
        // redactor.
        this.unencryptedSet = new LinkedHashSet<String>();
        this.modifiable = true;
        this.redactor = new Redactor(this.getUnencryptedSet());
    }
}
