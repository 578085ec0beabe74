/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's marker annotation, which no registry serves:
 * it only marks classes that the agent's build step instruments.
 */
package com.networkbench.agent.impl.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NBSInstrumented {
}
