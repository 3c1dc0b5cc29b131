/*
 * Connections are only recorded, duplicates ignored, and both part indexes are checked against
 * their ports' part counts.
 */
package com.jsyn.ports;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** An output port that records which input parts each of its parts feeds. */
public class UnitOutputPort {
    private record Connection(int thisPart, UnitInputPort other, int otherPart) {
    }

    private final int numParts;
    private final List<Connection> connections = new ArrayList<>();

    public UnitOutputPort(int numParts) {
        this.numParts = numParts;
    }

    public synchronized void connect(int thisPart, UnitInputPort other, int otherPart) {
        checkPart(thisPart, numParts);
        checkPart(otherPart, other.getNumParts());
        Connection connection = new Connection(thisPart, other, otherPart);
        if (!connections.contains(connection)) connections.add(connection);
    }

    public synchronized void disconnect(int thisPart, UnitInputPort other, int otherPart) {
        connections.removeIf(c -> c.thisPart == thisPart && c.other == other && c.otherPart == otherPart);
    }

    public synchronized boolean isConnected() {
        return !connections.isEmpty();
    }

    private static void checkPart(int part, int parts) {
        Objects.checkIndex(part, parts);
    }
}
