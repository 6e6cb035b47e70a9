package com.draronex.dcloud;

/**
 * 云服务基类: holds the real base address and the test switch, and builds each operation's URL.
 */
public abstract class CloudService {
    /**
     * 正式环境服务地址
     */
    private String serviceUri;

    /**
     * true: calls go to getTestServiceUri() instead of the real address.
     */
    private boolean test;

    protected CloudService(String serviceUri) {
        this.serviceUri = serviceUri;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    /**
     * 测试环境服务地址
     */
    protected abstract String getTestServiceUri();

    /**
     * The base address of the current environment joined with the operation, e.g.
     * "https://host/UpgradeService.asmx/" and "GetUpdateListEx" give
     * "https://host/UpgradeService.asmx/GetUpdateListEx". Passed through CloudAddress, so the
     * stand-in setting applies to every service.
     */
    protected String fetchServiceUri(String serviceMethod) {
        String baseUri = test ? getTestServiceUri() : serviceUri;
        if (baseUri == null) {
            baseUri = "";
        }
        if (serviceMethod != null && !serviceMethod.isEmpty()) {
            if (!baseUri.endsWith("/") && !serviceMethod.startsWith("/")) {
                baseUri += "/";
            } else if (baseUri.endsWith("/") && serviceMethod.startsWith("/")) {
                serviceMethod = serviceMethod.substring(1);
            }
            baseUri += serviceMethod;
        }
        return CloudAddress.rewrite(baseUri);
    }

    /**
     * DES-encrypts a request string (Base64, no line breaks) for services that take their
     * parameters encrypted.
     */
    protected String getDESEncryptRequestParameterString(String parameter) {
        return RemoteServiceProxy.desEncrypt(parameter);
    }
}
