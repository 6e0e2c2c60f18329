/*
 * Binds, through JNA direct mapping, one no-argument native function per checksum symbol of the
 * livekit_uniffi library, plus one contract version symbol, as external methods of a singleton
 * object. The object's init block runs once, on first access, and registers the native library
 * before anything else, so every external call made afterwards is already linked. It then hands
 * the object itself to uniffiCheckContractApiVersion. Each checksum function returns an Int and is
 * named after one library entry point: a free function, a method of a type or delegate, or a
 * constructor. No state is kept here beyond the JNA registration.
 */
package io.livekit.uniffi

import com.sun.jna.Native

/**
 * JNA bindings for the contract version and API checksum functions of the native library.
 */
internal object IntegrityCheckingUniffiLib {

    /**
     * Kotlin runs this initializer under JVM class initialization on the first access to the
     * object, so no external function can be reached before registration. If registration or the
     * check throws, that first access fails with ExceptionInInitializerError, and every later
     * access fails with NoClassDefFoundError.
     */
    init {
        // Native.register binds every external method of the given class to the native symbol of
        // the same name in the library whose name findLibraryName returns for livekit_uniffi; if
        // that library cannot be loaded, this call throws and the init block stops here.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("livekit_uniffi"))
        // Runs only after registration, so any bound function it calls on the object passed in,
        // such as the contract version one, is already linked.
        uniffiCheckContractApiVersion(this)
    }

    /**
     * Each checksum_func entry takes no arguments and returns an Int for one free function of the
     * library. The Kotlin name must match the native symbol exactly, because direct mapping looks
     * each symbol up by method name.
     */
    external fun uniffi_livekit_uniffi_checksum_func_build_version(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_func_log_forward_bootstrap(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_func_log_forward_receive(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_func_polled_incoming_data_stream_manager(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_func_polled_outgoing_data_stream_manager(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_func_token_claims_from_unverified(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_func_token_generate(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_func_token_verify(
    ): Int
    /**
     * The checksum_method entries name the lower-cased type first and the method second, for
     * example bytestreamreader then read_all, so each method of each type, delegates included, has
     * its own Int.
     */
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamreader_info(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamreader_read_all(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamreader_next(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamwriter_write(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamwriter_close(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamwriter_close_with_reason(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamwriter_is_open(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_bytestreamwriter_info(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_datatrackstream_next(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingdatastreammanager_handle_packet_received(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingdatastreammanager_abort_all_streams(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingdatastreammanager_abort_streams_from(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingdatastreammanager_open_stream_count(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingdatastreammanagerdelegate_on_text_stream_opened(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingdatastreammanagerdelegate_on_byte_stream_opened(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingdatastreammanagerdelegate_on_stream_closed(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingstreamqueue_close(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingstreamqueue_next_opened_stream(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_incomingstreamqueue_next_closed_stream(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrack_unpublish(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrack_wait_for_unpublish(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrack_try_push(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrack_is_published(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrack_info(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrackmanager_republish_tracks(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrackmanager_publish_track(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrackmanager_publish_responses_for_sync_state(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrackmanager_handle_sfu_request_response(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrackmanager_handle_sfu_publish_response(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrackmanagerdelegate_on_signal_request(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_localdatatrackmanagerdelegate_on_packets_available(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_outgoingpacketqueue_next_packets(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_outgoingpacketqueue_close(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_outgoingdatastreammanagerdelegate_on_packets_available(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrack_set_pipeline_options(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrack_subscribe_with_options(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrack_subscribe(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrack_wait_for_unpublish(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrack_is_published(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrack_publisher_identity(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrack_info(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanager_resend_subscription_updates(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanager_handle_sfu_join_response(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanager_handle_subscriber_handles(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanager_handle_sfu_participant_update(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanager_handle_packet_received(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanagerdelegate_on_signal_request(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanagerdelegate_on_track_published(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remotedatatrackmanagerdelegate_on_track_unpublished(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remoteparticipantregistrydelegate_remote_identities(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remoteparticipantregistrydelegate_remote_capabilities(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_remoteparticipantregistrydelegate_remote_client_protocol(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamreader_info(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamreader_read_all(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamreader_next(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamwriter_write(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamwriter_close(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamwriter_close_with_reason(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamwriter_is_open(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_textstreamwriter_info(
    ): Int
    /**
     * The checksum_constructor entries cover the new constructor of four manager types, using the
     * same type-then-name pattern as the method entries.
     */
    external fun uniffi_livekit_uniffi_checksum_constructor_incomingdatastreammanager_new(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_constructor_localdatatrackmanager_new(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_constructor_outgoingdatastreammanager_new(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_constructor_remotedatatrackmanager_new(
    ): Int
    /**
     * These outgoingdatastreammanager method entries come after the constructors rather than with
     * the other methods; the order has no effect, since direct mapping binds each method by its
     * name.
     */
    external fun uniffi_livekit_uniffi_checksum_method_outgoingdatastreammanager_send_text(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_outgoingdatastreammanager_send_file(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_outgoingdatastreammanager_send_bytes(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_outgoingdatastreammanager_stream_text(
    ): Int
    external fun uniffi_livekit_uniffi_checksum_method_outgoingdatastreammanager_stream_bytes(
    ): Int
    /**
     * Unlike the checksum entries, this symbol has the ffi_ prefix and returns the contract
     * version as an Int: one value for the whole library rather than one per entry point.
     */
    external fun ffi_livekit_uniffi_uniffi_contract_version(
    ): Int

}
