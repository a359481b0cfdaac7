package com.telteno.mobile.sync;

/**
 * Starts the delete process of DeleteService from its first step.
 */
final class DeleteServiceTask implements Runnable {

    private final DeleteService service;
    
    DeleteServiceTask(DeleteService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        DeleteService.startDelete(service);
    }
}
