/*
 * Mutable holder for four independent boolean flags that callers set and later read to signal that
 * a setting changed. Every flag starts false, and no method links one flag to another or resets
 * them.
 */
package com.elratra.emailsecure.model;

public class SettingsBean {
    /**
     * Stays true once set until a caller explicitly sets it back to false.
     */
    private boolean synchronizationChanged;
    private boolean pingIntervalChanged;
    private boolean accountRemoved;
    private boolean refreshAccountsList;

    public boolean isSynchronizationChanged() {
        return synchronizationChanged;
    }

    public void setSynchronizationChanged(boolean synchronizationChanged) {
        this.synchronizationChanged = synchronizationChanged;
    }

    public boolean isPingIntervalChanged() {
        return pingIntervalChanged;
    }

    public void setPingIntervalChanged(boolean pingIntervalChanged) {
        this.pingIntervalChanged = pingIntervalChanged;
    }

    public boolean isAccountRemoved() {
        return accountRemoved;
    }

    public void setAccountRemoved(boolean accountRemoved) {
        this.accountRemoved = accountRemoved;
    }

    public boolean isRefreshAccountsList() {
        return refreshAccountsList;
    }

    public void setRefreshAccountsList(boolean refreshAccountsList) {
        this.refreshAccountsList = refreshAccountsList;
    }
}
