// Stand-in for Gertec's easylayer PrinterError: the status that kept a job from finishing.
package br.com.gertec.easylayer.printer;

import br.com.gertec.easylayer.utils.Status;

public final class PrinterError {
    private final Status status;

    PrinterError(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return status.name();
    }
}
