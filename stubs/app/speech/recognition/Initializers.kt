// Stand-in for ML Kit's recognizer stop actions (DefaultInitializer, ServiceInitializer): nothing to stop without the service.
package app.speech.recognition

class DefaultInitializer : suspend () -> Unit {
    override suspend fun invoke() {}
}

class ServiceInitializer : suspend () -> Unit {
    override suspend fun invoke() {}
}
