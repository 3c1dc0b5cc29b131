package com.jsyn;

/**
 * Stand-in for JSyn's entry point (the real library is not on Maven Central). It hands out the
 * silent {@link Synthesizer} of this stub.
 */
public final class JSyn {
    private JSyn() {
    }

    public static Synthesizer createSynthesizer() {
        return new SilentSynthesizer();
    }
}
