/*
 * Runs a sequence of transform steps one at a time, feeding each result into the next step and
 * starting with null. Each step is handed either to EventReporter's background executor or to its
 * main-thread handler, depending on its mode. addStep only appends background steps. execute
 * starts at index 0 with an unmodifiable view of the live list, so steps added before the end is
 * reached still run. The list is cleared when the chain finishes or a step throws.
 */
package com.duapps.ad.reward;

import com.duapps.ad.video2.EventReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TaskChain<T> {

    /**
     * Public, so steps with MAIN mode can only be added here directly.
     */
    public ArrayList<TaskChain.Step<T>> steps = new ArrayList<>();
    private Marker<T> marker;

    public final TaskChain<T> addStep(Transformer<T> action) {
        steps.add(new Step<>(Step.BACKGROUND, action));
        return this;
    }

    public final void execute() {
        if(steps.size() > 0) {
            marker = null;
            runStep(Collections.unmodifiableList(steps), 0, null);
        }
    }

    // Runs the steps one after another, passing each result to the next step;
    // an exception stops the chain.
    final void runStep(final List<TaskChain.Step<T>> steps, final int position, final T previous) {
        // Clearing after the last step leaves the chain empty, so it can be filled and executed
        // again.
        if(position >= steps.size()) {
            this.steps.clear();
        } else {
            final TaskChain.Step<T> step = steps.get(position);
            if(step.mode == Step.BACKGROUND) {
                EventReporter.instance.executor.execute(new Runnable() {
                    public final void run() {
                        try {
                            T result = step.action.transform(previous);
                            // The next step is scheduled only from inside this one, so steps never
                            // overlap even on a multi-threaded executor.
                            runStep(steps, position + 1, result);
                        } catch (Exception exception) {
                            TaskChain.this.steps.clear();
                            return;
                        }
                    }
                });
            } else if(step.mode == Step.MAIN) {
                EventReporter.instance.mainHandler.post(new Runnable() {
                    public final void run() {
                        try {
                            T result = step.action.transform(previous);
                            runStep(steps, position + 1, result);
                        } catch (Exception exception) {
                            TaskChain.this.steps.clear();
                            return;
                        }
                    }
                });
            }
        }
    }

    public interface Transformer< T > {
        T transform(T previous);
    }

    public static final class Step < T > {
        /**
         * The step runs on the background executor.
         */
        public static final int BACKGROUND = 1;
        /**
         * The step is posted to the main thread handler.
         */
        public static final int MAIN = 0;
        int mode;
        Transformer <T> action;

        public Step(int mode, Transformer < T > transformer) {
            this.mode = mode;
            this.action = transformer;
        }
    }

    interface Marker<T> {
    }
}
