package com.torrotix.ds.rcl;

import com.torrotix.security.rcl.ILicenseStatus;

/**
 * The outcome of one licence operation. The status starts at IStatus.INFO_TYPE (0); operations
 * set SUCCESS (3) or ERROR (2) with a message.
 */
public class LicenseStatus implements ILicenseStatus {

    private int status = INFO_TYPE;
    private String message;
    private Object data;
    private String licenseType;
    private String userName;

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String getLicenseType() {
        return licenseType;
    }

    @Override
    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * True only once an operation has reported SUCCESS.
     */
    @Override
    public boolean isOK() {
        return status == SUCCESS;
    }
}
