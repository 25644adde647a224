/*
 * build checks nothing here, unlike the library's builder, which rejects a job without a tag or
 * service; a missing tag fails only later, in schedule.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's job description (the library is not served).
 */
public class Job {
    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final int lifetime;
    final Trigger trigger;
    final boolean replaceCurrent;
    final RetryStrategy retry;
    final int[] constraints;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        lifetime = builder.lifetime;
        trigger = builder.trigger;
        replaceCurrent = builder.replaceCurrent;
        retry = builder.retry;
        constraints = builder.constraints;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private int lifetime;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private boolean replaceCurrent;
        private RetryStrategy retry = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] constraints = new int[0];
        private Bundle extras = new Bundle();

        /** The job service. */
        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        /** The tag. */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Recurring: scheduled again when it finishes. */
        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Lifetime: 2 keeps the job across reboots. */
        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        /** The execution window. */
        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /** Replace a pending job with the same tag. */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /** The retry strategy. */
        public Builder setRetryStrategy(RetryStrategy retry) {
            this.retry = retry;
            return this;
        }

        /** Constraints: 2 is any network. */
        public Builder setConstraints(int[] constraints) {
            this.constraints = constraints;
            return this;
        }

        /** The extras handed to the job. */
        public Builder setExtras(Bundle extras) {
            // schedule passes on only Long and String values, so other types set here never reach
            // the job, unlike in the library.
            this.extras = extras;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
