package com.torrotix.air.notification.template;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Functions offered to notification templates (as "fn" by the tree's listeners).
 */
public class TemplateHelper {

    /**
     * @return the date as, for example, "2024-03-05 14:07:31 UTC" in the server's time zone;
     *         "None" for null
     */
    public String formatDate(Date date) {
        if (date == null) {
            return "None";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(date);
    }
}
