/*
 * Extends the Hibernate table filter with the set of JSON output types requested through the
 * `outputType` query parameter. Each value is upper-cased and mapped to a `JSONOutputType`
 * constant. `BASIC` is used when the parameter is absent.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.commons.web.util.HibernateTableFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public class WebextTableFilter<T> extends HibernateTableFilter<T> {

    public static final String REQUESTED_OUTPUT_TYPES_HEADER = "outputType";

    private Set<JSONOutputType> jsonOutputTypes = new HashSet<JSONOutputType>();

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public WebextTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        super(uriInfo, request, (Class) clazz);

        List<String> outputTypes = uriInfo.getQueryParameters().get(REQUESTED_OUTPUT_TYPES_HEADER);

        if (outputTypes != null && !outputTypes.isEmpty()) {
            for (String outputType : outputTypes) {
                // `valueOf` throws `IllegalArgumentException` for an unknown name, failing
                // construction. `basic` becomes `BASIC`, and repeats collapse in the set.
                jsonOutputTypes.add(JSONOutputType.valueOf(outputType.toUpperCase()));
            }
        }
        else {
            jsonOutputTypes.add(JSONOutputType.BASIC);
        }
    }

    public JSONOutputType[] getRequestedOutputTypes() {
        // The order follows `HashSet` iteration, not request order.
        return this.jsonOutputTypes.toArray(new JSONOutputType[jsonOutputTypes.size()]);
    }

}
