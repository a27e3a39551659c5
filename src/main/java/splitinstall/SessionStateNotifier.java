/*
 * Runnable that hands a listener a copy of a session state with only its status and error code
 * replaced. run reads the remaining fields through the state's accessors and passes a fresh
 * SessionStateValue to notifyState.
 */
package splitinstall;

final class SessionStateNotifier implements Runnable {
    final StateListener target;
    final SplitInstallSessionState state;
    final int status;
    final int errorCode;

    SessionStateNotifier(StateListener target, SplitInstallSessionState state, int status, int errorCode) {
        this.target = target;
        this.state = state;
        this.status = status;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        StateListener target = this.target;
        SplitInstallSessionState state = this.state;
        int status = this.status;
        int errorCode = this.errorCode;
        // Arguments follow the constructor's order, so session id, byte counts, module and
        // language lists and both intent fields carry over unchanged.
        SessionStateValue newState = new SessionStateValue(state.d(), status, errorCode, state.a(),
                state.f(), state.h(), state.g(), state.c(),
                state.i());
        target.notifyState(newState);
    }
}
