package camera.frame;

import camera.dispatch.CameraEventTask;

import com.huiying.cameramjpeg.UvcCamera;
import com.serenegiant.usb.IEventCallback;

public final class EventForwarder implements IEventCallback {

    public final UvcCamera camera;
    public final int generation;

    /**
     * Construit un objet EventForwarder pour transmettre des événements caméra UVC.
     *
     * @param camera l’instance UvcCamera associée
     * @param generation le numéro de génération attendu pour accepter les événements
     */
    public EventForwarder(UvcCamera camera, int generation) {
        this.camera = camera;
        this.generation = generation;
    }

    /**
     * Réagit à un événement caméra reçu.
     * Ignore l’appel si la génération diffère de celle de la caméra,
     * marque l’événement natif, libère le verrou si besoin
     * et traite l’événement dans un nouveau thread.
     *
     * @param event le code numérique de l’événement signalé
     */
    public void onEvent(int event) {
        // Events from a forwarder built for an older generation are dropped before any camera
        // state changes.
        if (generation != this.camera.generation.get()) {
            return;
        }

        this.camera.nativeEventReceived = true;
        // The lock is released only when markDisconnected returns true. The reason text carries
        // the event code, e.g. event 5 gives "native_event_5".
        boolean locked = this.camera.markDisconnected("native_event_" + event);
        if (locked) {
            this.camera.stateLock.unlock();
        }

        // Generation is read again after the state changes and handed to the task together with
        // the event.
        int token = this.camera.generation.get();
        new Thread(new CameraEventTask(this, event, token, 3)).start();
    }
}
