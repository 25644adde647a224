/*
 * Pairs a deployment id with its SdkConfiguration so that both can cross a Parcel boundary
 * together. The configuration is nested with writeParcelable and read back with SdkConfiguration's
 * class loader.
 */
package com.ralvevan.coresdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

public class DeploymentConfiguration implements Parcelable {
    private long deploymentId;
    private SdkConfiguration configuration;

    public DeploymentConfiguration(long deploymentId, SdkConfiguration configuration) {
        this.deploymentId = deploymentId;
        this.configuration = configuration;
    }

    /**
     * Reads the long first and then the nested configuration, mirroring the order used in
     * writeToParcel.
     */
    protected DeploymentConfiguration(Parcel in) {
        deploymentId = in.readLong();
        configuration = in.readParcelable(SdkConfiguration.class.getClassLoader());
    }

    public static final Creator<DeploymentConfiguration> CREATOR = new Creator<DeploymentConfiguration>() {
        @Override
        public DeploymentConfiguration createFromParcel(Parcel in) {
            return new DeploymentConfiguration(in);
        }

        @Override
        public DeploymentConfiguration[] newArray(int size) {
            return new DeploymentConfiguration[size];
        }
    };

    public SdkConfiguration getConfiguration() {
        return configuration;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(deploymentId);
        // writeParcelable records the class name, so on reading, the nested object is rebuilt
        // through SdkConfiguration's CREATOR.
        dest.writeParcelable(configuration, 0);
    }
}
