/*
 * Runs a sequence of functions one after another, each receiving the previous step's output,
 * starting from null. Each step runs on EventReporter's background executor or on its main-thread
 * handler, depending on the step's mode, and schedules the next step only after it returns. When
 * the chain ends, normally or through an exception, the step list is cleared, which is why a chain
 * cannot be started again.
 */
package com.duapps.ad.video2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 任务链
 * <b>a task chain cannot be used again</b>
 */
public final class TaskChain<T> {
    public ArrayList<ChainStep<T>> steps = new ArrayList<>();
    private ResultCallback<T> callback;

    public TaskChain() {

    }

    public final TaskChain<T> then(StepFunction<T> function) {
        // Steps added here always run on the background executor.
        steps.add(new ChainStep<T>(ChainStep.BG, function));
        return this;
    }

    public final void start() {
        if (steps.size() <= 0) {
            // start on empty
            return;
        }
        callback = null;

        // The unmodifiable list is a view of steps, not a copy, so clearing steps at the end also
        // empties it.
        runStep(Collections.<ChainStep<T>>unmodifiableList(steps), 0, null);
    }

    final void runStep(final List<ChainStep<T>> allSteps, final int index, final T input) {
        if (index >= allSteps.size()) {
            steps.clear();
            return;
        }
        final ChainStep<T> step = allSteps.get(index);
        if (step.mode == ChainStep.BG) {
            EventReporter.instance.executor.execute(new Runnable() {
                public final void run() {
                    // An exception from any step is swallowed and ends the chain; later steps
                    // never run and no error is reported.
                    try {
                        T output = step.function.apply(input);
                        runStep(allSteps, index + 1, output);
                    } catch (Exception ignored) {
                        steps.clear();
                    }
                }
            });
        } else if (step.mode == ChainStep.UI) {
            EventReporter.instance.mainHandler.post(new Runnable() {
                public final void run() {
                    try {
                        T output = step.function.apply(input);
                        runStep(allSteps, index + 1, output);
                    } catch (Exception ignored) {
                        steps.clear();
                    }
                }
            });
        }
    }

    public static final class ChainStep<T> {
        public static final int UI = 0;
        public static final int BG = 1;

        int mode;
        StepFunction<T> function;

        public ChainStep(int mode, StepFunction<T> function) {
            this.mode = mode;
            this.function = function;
        }
    }

    public interface StepFunction<T> {
        T apply(T param);
    }

    interface ResultCallback<T> {
    }
}
