package com.telteno.mobile.sync;

/**
 * Advances DeleteService by one state step per run.
 */
final class DeleteServiceTask implements Runnable {

    private final DeleteService service;
    
    DeleteServiceTask(DeleteService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.processNextState();
    }
}
