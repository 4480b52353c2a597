/*
 * Delegates to the static FlexNet factory so an instance can stand in for it.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.flexnet.lm.FlxException;
import com.flexnet.lm.net.Comm;

public class FlexNetCommWrapper {

        public Comm getHttpInstance( String uri ) throws FlxException
        {
            return Comm.getHttpInstance(uri);
        }

}
