/*
 * Sends third-party account activation requests to the pad cloud service and keeps the activation
 * configuration in the settings.
 */
package com.draronex.appcore.thirdservice;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.settings.ApplicationEnvironment;

public class ThirdServiceManager
{
    public static final String TAG = "ThirdServiceManager";
    
    private ApplicationEnvironment environment;
    
    public ThirdServiceManager(ApplicationEnvironment environment)
    {
        this.environment = environment;
        
    }
    
    //阻塞
    public OperatingResult<ThirdActivateAccountServiceResult> activateThird(ThirdActivateAccountParameter parameter)
    {
        // Blocks the calling thread for the network request; a new service client is built on
        // every call from the configured pad service URI.
        NetPadCloudAuthService service = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        return service.thirdActivateAccount(parameter);
    }
    
    //是否激活了第三个服务
    public boolean isActivateThird()
    {
        // Activated means a saved profile can be read back as a ThirdActivateAccountParameter; the
        // fields inside it are not checked.
        ThirdActivateAccountParameter parameter = (ThirdActivateAccountParameter) environment.getSettings().getThirdActivateProfile(ThirdActivateAccountParameter.class);
        return parameter != null;
    }
    
    public void saveThirdActivateCfg(ThirdActivateAccountParameter cfg)
    {
        environment.getSettings().saveThirdActivateCfg(cfg);
    }
    
}
