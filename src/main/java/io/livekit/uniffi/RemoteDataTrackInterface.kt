package io.livekit.uniffi

/**
 * isPublished reports the current state once, while waitForUnpublish suspends until the track is
 * unpublished. Both subscribe variants suspend and return a DataTrackStream.
 */
interface RemoteDataTrackInterface {
    
    /**
     * Information about the data track.
     */
    fun info(): DataTrackInfo
    
    /**
     * Returns whether the track is still published.
     */
    fun isPublished(): Boolean
    
    /**
     * Waits until the track is unpublished.
     */
    suspend fun waitForUnpublish()
    
    /**
     * Returns the identity of the participant who publishes this track.
     */
    fun publisherIdentity(): kotlin.String
    
    /**
     * Subscribes to the data track to receive frames.
     */
    suspend fun subscribe(): DataTrackStream
    
    /**
     * Subscribes to the data track to receive frames with the specified options.
     */
    suspend fun subscribeWithOptions(`options`: DataTrackSubscribeOptions): DataTrackStream
    
    /**
     * Sets the pipeline options for this track.
     */
    fun `setPipelineOptions`(`options`: RemoteDataTrackPipelineOptions)
    
    companion object
}
