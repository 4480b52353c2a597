package com.torrotix.commons.web.util;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.WebConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.CollectionType;
import org.hibernate.type.CompositeType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

/**
 * Runs a table request as a Hibernate Criteria query on one entity class, in the session that
 * WebConfiguration's session lookup gives.
 * <p>
 * {@link #getResult(Criteria)} adds to the criteria the filters held at that time, counts the
 * matching rows, then orders and returns the requested page. A field may be a path such as
 * "application.name" or "agents.id": each association on the way is joined under an alias (inner
 * for EQUALS and LIKE filters, left outer for NULL filters and the order), reusing an alias the
 * criteria already has for the same path or with the same name as the path's first part; the
 * filters whose path passes through a collection are joined in a subquery of the matching ids
 * instead, so that each row is listed and counted once. EQUALS
 * with one value is an equality, with several a match on any of them; LIKE matches fields
 * containing any of the values, ignoring case; NULL matches empty fields. EQUALS and LIKE filters
 * without values are skipped. String values are converted to the field's
 * type (numbers, booleans, UUIDs, enum names, dates as milliseconds) first. Ordering ignores case
 * on text columns, and the entity id is added as a last order so pages do not overlap.
 */
public class HibernateTableFilter<T> extends TableFilter {

    private final Class<T> filterClass;

    public HibernateTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<T> filterClass) {
        super(uriInfo, request);
        this.filterClass = filterClass;
    }

    public HibernateTableFilter(HttpServletRequest request, Class<T> filterClass) {
        super(request);
        this.filterClass = filterClass;
    }

    /**
     * Takes over the filters, order and page of another filter, as they are now.
     */
    public HibernateTableFilter(TableFilter filter, Class<T> filterClass) {
        super();
        this.filterClass = filterClass;
        for (Filter each : filter.getFilters()) {
            addFilter(each);
        }
        setOrderField(filter.getOrderField());
        setDescending(filter.isDescending());
        setPageNumber(filter.getPageNumber());
        setRowsPerPage(filter.getRowsPerPage());
    }

    public Class<T> getFilterClass() {
        return filterClass;
    }

    /**
     * A new criteria on the entity class with nothing added; the filters are applied by
     * getResult. Subclasses may return criteria with their own restrictions and aliases.
     */
    public Criteria createCriteria() {
        return getSession().createCriteria(filterClass);
    }

    public QueryResult<T> getResult() {
        return getResult(createCriteria());
    }

    /**
     * Applies the filters to the criteria, which is changed by this call, and runs it for the
     * current page.
     */
    @SuppressWarnings("unchecked")
    public QueryResult<T> getResult(Criteria criteria) {
        List<String> aliases = new ArrayList<String>();
        int joinType = CriteriaSpecification.LEFT_JOIN;
        ClassMetadata metadata = getSessionFactory().getClassMetadata(filterClass);
        // Filters through a collection restrict the ids of a subquery, where the collection is
        // joined, so that a row with several matching members is listed and counted once.
        DetachedCriteria matching = DetachedCriteria.forClass(filterClass, "matching");
        List<String> matchingAliases = new ArrayList<String>();

        for (Filter filter : getFilters()) {
            // A row matches values only through a joined row that holds them, so the joins of such
            // a filter are inner ones; Hibernate then does not order the row count by the order of
            // a collection joined on the way, which Derby refuses beside count(*).
            int filterJoin = filter.getFilterType() == FilterType.NULL ? joinType : CriteriaSpecification.INNER_JOIN;
            if (isThroughCollection(criteria, filter.getField())) {
                addRestriction(matchingAliases, matching.getExecutableCriteria(getSession()), filterJoin, filter);
            }
            else {
                addRestriction(aliases, criteria, filterJoin, filter);
            }
        }
        if (!matchingAliases.isEmpty()) {
            matching.setProjection(Projections.id());
            criteria.add(Subqueries.propertyIn(metadata.getIdentifierPropertyName(), matching));
        }

        criteria.setProjection(Projections.rowCount());
        Number total = (Number) criteria.uniqueResult();
        criteria.setProjection(null);
        criteria.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);

        addOrder(aliases, criteria, joinType, true);
        if (metadata != null && metadata.getIdentifierPropertyName() != null) {
            criteria.addOrder(Order.asc(metadata.getIdentifierPropertyName()));
        }

        long first = (long) (getPageNumber() - 1) * getRowsPerPage();
        criteria.setFirstResult((int) first);
        criteria.setMaxResults(getRowsPerPage());

        QueryResult<T> result = new QueryResult<T>(first);
        result.setResults(criteria.list());
        result.setTotalRecords(total == null ? 0L : total.longValue());
        return result;
    }

    /**
     * Orders the criteria by the order field, if there is one and its path does not pass through a
     * collection, whose join would list a row once per member.
     *
     * @param aliases the aliases this filter has created on the criteria so far; any it creates
     *        for the order field are added
     * @param joinType the join for aliases created here, a CriteriaSpecification join constant
     * @param ignoreCase whether text columns are compared without regard to case
     */
    protected void addOrder(List<String> aliases, Criteria criteria, int joinType, boolean ignoreCase) {
        String field = getOrderField();
        if (field == null || isThroughCollection(criteria, field)) {
            return;
        }
        String property = resolveProperty(aliases, criteria, joinType, field);
        Order order = isDescending() ? Order.desc(property) : Order.asc(property);
        if (ignoreCase) {
            order = order.ignoreCase();
        }
        criteria.addOrder(order);
    }

    private void addRestriction(List<String> aliases, Criteria criteria, int joinType, Filter filter) {
        List<Object> values = filter.getValues() == null ? new ArrayList<Object>() : filter.getValues();
        if (filter.getFilterType() != FilterType.NULL && values.isEmpty()) {
            return;
        }
        String property = resolveProperty(aliases, criteria, joinType, filter.getField());
        switch (filter.getFilterType()) {
            case NULL:
                criteria.add(Restrictions.isNull(property));
                break;
            case LIKE:
                Disjunction any = Restrictions.disjunction();
                for (Object value : values) {
                    any.add(Restrictions.ilike(property, "%" + value + "%"));
                }
                criteria.add(any);
                break;
            case EQUALS:
                Class<?> fieldClass = getFieldClass(criteria, filter.getField());
                List<Object> converted = new ArrayList<Object>();
                for (Object value : values) {
                    converted.add(convert(value, fieldClass));
                }
                criteria.add(converted.size() == 1
                        ? Restrictions.eq(property, converted.get(0))
                        : Restrictions.in(property, converted));
                break;
            default:
                throw new IllegalArgumentException("Filter type " + filter.getFilterType()
                        + " is not supported for " + filter.getField());
        }
    }

    /**
     * The property name to use in the criteria for a field, creating the aliases its path needs.
     */
    private String resolveProperty(List<String> aliases, Criteria criteria, int joinType, String field) {
        String[] parts = field.split("\\.");
        if (parts.length == 1) {
            return field;
        }
        Map<String, String> aliasToPath = getAliasPaths(criteria);
        for (String alias : aliases) {
            if (!aliasToPath.containsKey(alias)) {
                aliasToPath.put(alias, null);
            }
        }

        String alias = null;
        String path = "";
        int i = 0;
        if (aliasToPath.containsKey(parts[0])) {
            alias = parts[0];
            path = aliasToPath.get(alias) == null ? "" : aliasToPath.get(alias);
            i = 1;
        }
        for (; i < parts.length - 1; i++) {
            path = path.length() == 0 ? parts[i] : path + "." + parts[i];
            String pathAlias = null;
            for (Map.Entry<String, String> entry : aliasToPath.entrySet()) {
                if (path.equals(entry.getValue())) {
                    pathAlias = entry.getKey();
                }
            }
            if (pathAlias == null) {
                pathAlias = path.replace('.', '_');
                while (aliasToPath.containsKey(pathAlias)) {
                    pathAlias = pathAlias + "_";
                }
                criteria.createAlias(alias == null ? parts[i] : alias + "." + parts[i], pathAlias, joinType);
                aliasToPath.put(pathAlias, path);
                aliases.add(pathAlias);
            }
            alias = pathAlias;
        }
        return alias + "." + parts[parts.length - 1];
    }

    /**
     * The aliases of a criteria mapped to their association paths from the root entity; the root
     * alias maps to "".
     */
    private static Map<String, String> getAliasPaths(Criteria criteria) {
        Map<String, String> result = new HashMap<String, String>();
        if (!(criteria instanceof CriteriaImpl)) {
            return result;
        }
        CriteriaImpl root = (CriteriaImpl) criteria;
        String rootAlias = root.getAlias();
        result.put(rootAlias, "");
        // Paths are given from the root or from another alias; resolve until nothing changes.
        Map<String, String> raw = new HashMap<String, String>();
        Iterator<?> it = root.iterateSubcriteria();
        while (it.hasNext()) {
            CriteriaImpl.Subcriteria sub = (CriteriaImpl.Subcriteria) it.next();
            if (sub.getAlias() != null) {
                raw.put(sub.getAlias(), sub.getPath());
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Map.Entry<String, String> entry : raw.entrySet()) {
                if (result.containsKey(entry.getKey())) {
                    continue;
                }
                String rawPath = entry.getValue();
                int dot = rawPath.indexOf('.');
                String head = dot < 0 ? null : rawPath.substring(0, dot);
                if (head != null && result.containsKey(head)) {
                    String base = result.get(head);
                    String tail = rawPath.substring(dot + 1);
                    result.put(entry.getKey(), base.length() == 0 ? tail : base + "." + tail);
                    changed = true;
                }
                else if (head == null || !raw.containsKey(head)) {
                    result.put(entry.getKey(), rawPath);
                    changed = true;
                }
            }
        }
        return result;
    }

    /**
     * Whether the field's path passes through a collection, whose join gives a row once per member.
     */
    private boolean isThroughCollection(Criteria criteria, String field) {
        for (int dot = field.lastIndexOf('.'); dot > 0; dot = field.lastIndexOf('.', dot - 1)) {
            Class<?> pathClass = getFieldClass(criteria, field.substring(0, dot));
            if (pathClass != null
                    && (Collection.class.isAssignableFrom(pathClass) || Map.class.isAssignableFrom(pathClass))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Java class of the field's values as Hibernate maps it, or null when it cannot be told.
     */
    private Class<?> getFieldClass(Criteria criteria, String field) {
        String[] parts = field.split("\\.");
        Map<String, String> aliasToPath = getAliasPaths(criteria);
        List<String> path = new ArrayList<String>();
        int i = 0;
        if (parts.length > 1 && aliasToPath.containsKey(parts[0])) {
            String aliasPath = aliasToPath.get(parts[0]);
            if (aliasPath != null && aliasPath.length() > 0) {
                for (String part : aliasPath.split("\\.")) {
                    path.add(part);
                }
            }
            i = 1;
        }
        for (; i < parts.length; i++) {
            path.add(parts[i]);
        }

        SessionFactory factory = getSessionFactory();
        try {
            ClassMetadata metadata = factory.getClassMetadata(filterClass);
            Type type = null;
            for (String part : path) {
                if (type instanceof CompositeType) {
                    CompositeType composite = (CompositeType) type;
                    String[] names = composite.getPropertyNames();
                    Type next = null;
                    for (int j = 0; j < names.length; j++) {
                        if (names[j].equals(part)) {
                            next = composite.getSubtypes()[j];
                        }
                    }
                    type = next;
                }
                else {
                    if (type != null) {
                        metadata = getEntityMetadata(factory, type);
                    }
                    if (metadata == null) {
                        return null;
                    }
                    type = part.equals(metadata.getIdentifierPropertyName())
                            ? metadata.getIdentifierType()
                            : metadata.getPropertyType(part);
                }
                if (type == null) {
                    return null;
                }
            }
            return type == null ? null : type.getReturnedClass();
        }
        catch (HibernateException e) {
            return null;
        }
    }

    private static ClassMetadata getEntityMetadata(SessionFactory factory, Type type) {
        Type entityType = type;
        if (type instanceof CollectionType) {
            entityType = ((CollectionType) type).getElementType((SessionFactoryImplementor) factory);
        }
        if (entityType instanceof EntityType) {
            return factory.getClassMetadata(((EntityType) entityType).getAssociatedEntityName());
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> target) {
        if (!(value instanceof String) || target == null || target == String.class) {
            return value;
        }
        String text = ((String) value).trim();
        if (target == UUID.class) {
            return UUID.fromString(text);
        }
        if (target == Boolean.class || target == boolean.class) {
            return Boolean.valueOf(text);
        }
        if (target == Long.class || target == long.class) {
            return Long.valueOf(text);
        }
        if (target == Integer.class || target == int.class) {
            return Integer.valueOf(text);
        }
        if (target == Short.class || target == short.class) {
            return Short.valueOf(text);
        }
        if (target == Double.class || target == double.class) {
            return Double.valueOf(text);
        }
        if (target == Float.class || target == float.class) {
            return Float.valueOf(text);
        }
        if (target.isEnum()) {
            return Enum.valueOf((Class) target, text);
        }
        if (Date.class.isAssignableFrom(target)) {
            return new Date(Long.parseLong(text));
        }
        return value;
    }

    private Session getSession() {
        return WebConfiguration.getInstance().getSessionLookup().getSession();
    }

    private SessionFactory getSessionFactory() {
        return getSession().getSessionFactory();
    }
}
