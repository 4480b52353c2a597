/*
 * Holds the outcome of an operation: a message, an int status code such as the four constants
 * below, and an arbitrary data object.
 */
package com.torrotix.security.rcl;

public interface IStatus {
    
    public static final int INFO_TYPE = 0;
    
    public static final int WARNING = 1;
    
    public static final int ERROR = 2;
    
    public static final int SUCCESS = 3;
    
    public void setMessage(String message);
    
    public String getMessage();
    
    public void setStatus(int status);
    
    public Object getData();
    
    public void setData(Object data);
    
    public int getStatus();

}
