package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's job description (the library is not served).
 */
public class n {
    final Class<? extends s> service;
    final String tag;
    final boolean recurring;
    final int lifetime;
    final y trigger;
    final boolean replaceCurrent;
    final x retry;
    final int[] constraints;
    final Bundle extras;

    private n(b_2 builder) {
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

    public static class b_2 {
        private Class<? extends s> service;
        private String tag;
        private boolean recurring;
        private int lifetime;
        private y trigger = y.a(0, 0);
        private boolean replaceCurrent;
        private x retry = x.d;
        private int[] constraints = new int[0];
        private Bundle extras = new Bundle();

        /** The job service. */
        public b_2 a(Class<? extends s> service) {
            this.service = service;
            return this;
        }

        /** The tag. */
        public b_2 a(String tag) {
            this.tag = tag;
            return this;
        }

        /** Recurring: scheduled again when it finishes. */
        public b_2 a(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Lifetime: 2 keeps the job across reboots. */
        public b_2 a(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        /** The execution window. */
        public b_2 a(y trigger) {
            this.trigger = trigger;
            return this;
        }

        /** Replace a pending job with the same tag. */
        public b_2 b(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /** The retry strategy. */
        public b_2 a(x retry) {
            this.retry = retry;
            return this;
        }

        /** Constraints: 2 is any network. */
        public b_2 a(int[] constraints) {
            this.constraints = constraints;
            return this;
        }

        /** The extras handed to the job. */
        public b_2 a(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public n j() {
            return new n(this);
        }
    }
}
