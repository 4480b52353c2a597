package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface LicenseService {
    /**
     * Length of the evaluation period in days.
     */
    public static final int EVAL_PERIOD = 60;

    /**
     * @return true when the server is licensed. Else false.
     */
    public boolean isServerLicensed();

    public void assertAgentsLicensed(UUID teamId, Agent... agents);

    /**
     * @return the evaluation grace period end date, or null when the install date is unknown or not in the past
     */
    public default Date getEvalEndDate() {
        Date graceEnd = null;
        Date installTime = SystemConfiguration.getInstance().getServerInstallDate();
        if (installTime != null && installTime.before(new Date())) {
            // Milliseconds per day, e.g. 60 days * 86,400,000 ms = 5,184,000,000 ms added to the
            // install time.
            long msPerDay = 86400000L;
            graceEnd = new Date(installTime.getTime() + msPerDay * EVAL_PERIOD);
        }
        return graceEnd;
    }

    /**
     * @return true if the server is unlicensed and still in the grace eval period
     */
    public default boolean isInEvalMode() {
        boolean isEval = false;
        // A licensed server is never in eval mode, even inside the period.
        if (!isServerLicensed()) {
            Date graceEnd = getEvalEndDate();
            if (graceEnd != null) {
                isEval = new Date().before(graceEnd);
            }
        }
        return isEval;
    }

    public void assertAgentsLicensed(UUID teamId, boolean force,
            List<Agent> newAgents, boolean allowProvisioned);

    /**
     * Throws an exception unless the server is licensed or in the eval period.
     */
    public default void assertServerLicensed() {
        // isInEvalMode repeats the isServerLicensed check, so an unlicensed server triggers that
        // check twice.
        if (!isServerLicensed() && !isInEvalMode()) {
            throw new TranslatableException("The server is currently not licensed.");
        }
    }

    /**
     * Updates the ILMT file for the given server license type.
     */
    public void updateServerIlmtFile(UCDLicenseType serverLicenseType);

    public UCDLicenseType updateServerLicense(UCDLicenseType serverLicenseType);
}
