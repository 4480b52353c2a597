/*
 * Builds a Derby in-memory schema from two annotated entities and saves five items in two groups
 * inside one transaction, which is rolled back at the end. WebConfiguration's SessionLookup is
 * pointed at that open session, so HibernateTableFilter sees the flushed, uncommitted rows.
 * Requests are proxies that answer only getParameterValues. The tests cover case-insensitive
 * ordering with paging, filters on typed and joined fields, and reuse of a join the caller's
 * criteria already made.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.persistence.hibernate.SessionLookup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HibernateTableFilterTest {

    @Entity
    @Table(name = "tf_group")
    public static class Group {
        @Id
        Long id;
        String name;
    }

    @Entity
    @Table(name = "tf_item")
    public static class Item {
        @Id
        Long id;
        String name;
        Integer rank;
        /**
         * The "grp.name" paths in the tests go through this association.
         */
        @ManyToOne
        Group grp;

        /**
         * Returns the name, so a result list prints as, for example, "[c, b]".
         */
        public String toString() {
            return name;
        }
    }

    private static SessionFactory factory;
    private static Session session;

    @BeforeClass
    public static void setUp() {
        Configuration config = new Configuration()
                .addAnnotatedClass(Group.class)
                .addAnnotatedClass(Item.class)
                .setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect")
                .setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver")
                .setProperty("hibernate.connection.url", "jdbc:derby:memory:tablefilter;create=true")
                .setProperty("hibernate.hbm2ddl.auto", "create");
        factory = config.buildSessionFactory();
        session = factory.openSession();
        // The transaction stays open until tearDown. The flush afterwards writes the rows so that
        // queries in the same session see them.
        session.beginTransaction();
        Group alpha = group(1L, "alpha");
        Group beta = group(2L, "beta");
        // The items with ids 1 to 5 are b, A, c, D, e. Their ranks (i % 2) are 0, 1, 0, 1, 0. b, A
        // and c belong to alpha, and D and e to beta.
        String[] names = {"b", "A", "c", "D", "e"};
        for (int i = 0; i < names.length; i++) {
            Item item = new Item();
            item.id = Long.valueOf(i + 1);
            item.name = names[i];
            item.rank = i % 2;
            item.grp = (i < 3) ? alpha : beta;
            session.save(item);
        }
        session.flush();
        // The filter takes its session from WebConfiguration, so this has to be set before any
        // test runs.
        WebConfiguration.getInstance().setSessionLookup(new SessionLookup() {
            @Override
            public Session getSession() {
                return session;
            }
        });
    }

    private static Group group(Long id, String name) {
        Group result = new Group();
        result.id = id;
        result.name = name;
        session.save(result);
        return result;
    }

    @AfterClass
    public static void tearDown() {
        // Rolling back discards every saved row, so nothing outlives the class.
        session.getTransaction().rollback();
        session.close();
        factory.close();
    }

    /** Ordering ignores case, and the page is cut from the ordered rows; the total is all rows. */
    @Test
    public void pagesInCaseInsensitiveOrder() {
        HibernateTableFilter<Item> filter = new HibernateTableFilter<Item>(
                request("rowsPerPage", "2", "pageNumber", "2", "orderField", "name", "sortType", "desc"),
                Item.class);

        // Ignoring case, descending order is e, D, c, b, A. With two rows per page, page 2 holds
        // indexes 2 and 3, which are c and b; hence the range "items 2-3/5".
        QueryResult<Item> result = filter.getResult();

        assertEquals("[c, b]", result.getResults().toString());
        assertEquals("items 2-3/5", result.getContentRangeString());
    }

    /** Text values from the request are converted to the field's type, also through a join. */
    @Test
    public void filtersOnTypedAndJoinedFields() {
        HibernateTableFilter<Item> filter = new HibernateTableFilter<Item>(
                request("filterFields", "rank", "filterValue_rank", "0",
                        "filterFields", "grp.name", "filterType_grp.name", "like", "filterValue_grp.name", "ALP",
                        "orderField", "name"),
                Item.class);

        // Text "0" must become the Integer rank, selecting b, c and e. "like ALP" must match
        // "alpha", selecting b, A and c. Both filters together leave b and c, in ascending name
        // order.
        QueryResult<Item> result = filter.getResult();

        assertEquals("[b, c]", result.getResults().toString());
        assertEquals(2L, result.getTotalRecords());
    }

    /** A path the caller's criteria already joins is reused instead of joined twice. */
    @Test
    public void reusesCallerAliasForOrderPath() {
        HibernateTableFilter<Item> filter = new HibernateTableFilter<Item>(
                request("orderField", "grp.name", "sortType", "desc", "rowsPerPage", "2"), Item.class);
        Criteria criteria = filter.createCriteria();
        // The alias "g" on grp is made before getResult; the test expects ordering by grp.name to
        // go through this join instead of adding a second one.
        criteria.createAlias("grp", "g");

        QueryResult<Item> result = filter.getResult(criteria);

        // Ordering by group name descending puts beta first, and two rows per page leave only
        // beta's items, D and e.
        assertEquals("[D, e]", result.getResults().toString());
    }

    /** A request whose parameters are given as name, value pairs. */
    private static HttpServletRequest request(String... pairs) {
        // A name given twice, such as filterFields, collects its values in order into one list,
        // the way a multi-valued parameter does.
        final Map<String, List<String>> params = new HashMap<String, List<String>>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (!params.containsKey(pairs[i])) {
                params.put(pairs[i], new ArrayList<String>());
            }
            params.get(pairs[i]).add(pairs[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(HibernateTableFilterTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getParameterValues")) {
                            List<String> values = params.get(args[0]);
                            // Null for an absent name, as the servlet API returns from
                            // getParameterValues.
                            return values == null ? null : values.toArray(new String[values.size()]);
                        }
                        // Any other request method throws, so the test fails if the filter reads
                        // the request in another way.
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
