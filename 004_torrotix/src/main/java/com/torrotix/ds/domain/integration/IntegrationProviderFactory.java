package com.torrotix.ds.domain.integration;

import com.torrotix.ds.persistence.database.DatabaseFactory;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * 
 * Interface for {@link IntegrationProvider} factories.
 *
 * @param <T> The specific implementation of IntegrationProvider that the factory handles.
 */
public abstract class IntegrationProviderFactory<T extends IntegrationProvider<T>> extends DatabaseFactory {

    /**
     * Get the class object for T.
     * @return The class object for T.
     */
    public abstract Class<T> getIntegrationProviderClass();
    
    /**
     * Constructs the integration provider instance.
     * 
     * @return A new, unsaved instance of T. 
     */
    public abstract T constructProviderInstance();
    
    /**
     * Create and return an IntegrationProvider with the given name.
     * 
     * Checking that the name is unique must be done in {@link IntegrationProvider#setName(String)}.
     * 
     * @param name The name of the Integration Provider to create.
     * @return The new Integration Provider instance.
     */
    public T createIntegrationProvider(String name) {
        // The name is set before saving, so a duplicate or invalid name throws and nothing is
        // saved.
        T result = constructProviderInstance();
        result.setName(name);
        // Saved in the current session. Commit is left to the caller's transaction.
        getSession().save(result);
        return result;
    }

    /**
     * Logically delete an IntegrationProvider by setting its ghosted date.
     *
     * @param provider the IntegrationProvider to be deleted.
     */
    public void delete(final T provider) {
        // Soft delete: the row stays, but it drops out of name lookups and the live list. A second
        // call throws UnsupportedOperationException from setGhostedDate.
        provider.setGhostedDate(new Date().getTime());
    }
    
    /**
     * Gets an IntegrationProvider from the database by ID.
     * 
     * @param id
     *            The ID of the IntegrationProvider
     * @return IntegrationProvider with ID, null if no IP with that ID
     */
    @SuppressWarnings("unchecked")
    public T getIntegrationProviderForId(UUID id) {
        return (T) getEntityForId(getIntegrationProviderClass(), id, "integrationProvider");
    }

    
    /**
     * Retrieves all IntegrationProvider of this type from the database.
     * 
     * @return A list of non-deleted IntegrationProvider of this type.
     */
    @SuppressWarnings("unchecked")
    public List<T> getAllIntegrationProviders() {
        
        Criteria criteria = generateCriteria(getIntegrationProviderClass());
        // The literal must be a long to match the long ghostedDate field.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        return criteria.list();
    }

    /**
     * Gets an unghosted IntegrationProvider of this type from the database
     * by name.
     * 
     * @param name
     *            Name of provider to find in the database
     * @return IntegrationProvider found from the DB with name, null if not found
     */
    @SuppressWarnings("unchecked")
    public T getIntegrationProviderForName(String name) {
        // Ghosted providers are ignored, which lets setName accept a deleted provider's name.
        return (T) getUnghostedEntityForName(getIntegrationProviderClass(), name);
    }
    
}
