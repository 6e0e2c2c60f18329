/*
 * Wraps a binder for Parcel-based IPC and also reassembles H.264 NAL units from packet bytes,
 * using the same remote field for both. Binder calls write an interface token and arguments,
 * transact, and recycle their Parcels in finally. fetchToolkit reads a reply and wraps the
 * returned binder in a new proxy, while registerCallback and sendValue send one-way. depacketize
 * keeps its in-progress fragment buffer in remote between calls, so depacketizing replaces any
 * stored binder, and fragments of one unit must arrive in order.
 */
package app.media

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import java.io.ByteArrayOutputStream

class RemoteModuleProxy {

  /**
   * Holds an IBinder for the transact calls, or a ByteArrayOutputStream while depacketize is
   * mid-fragment.
   */
  var remote: Any? = null     //using any type to reserve both type

  constructor(remote: android.os.IBinder, t: Int) {
      this.remote = remote     //IBinder
  }

  constructor() {
  }

  @Throws(RemoteException::class)
  fun fetchToolkit():RemoteModuleProxy? {
      val data = Parcel.obtain()
      val reply = Parcel.obtain()
      try {
          data.writeInterfaceToken("com.syu.ipc.IRemoteToolkit")
          data.writeInt(4)
          // Flags 0 waits for the reply; a false return is raised as RemoteException, and
          // readException rethrows any exception the remote side wrote.
          val transact = (remote as IBinder).transact(1, data, reply, 0)
          if (!transact) throw RemoteException("IRemoteToolkit transaction was not handled")
          reply.readException()
          val remote = reply.readStrongBinder()
          // A null binder in the reply yields null rather than a proxy.
          return if (remote != null) RemoteModuleProxy(remote, 0) else null
      } finally {
          reply.recycle()
          data.recycle()
      }
  }

  fun depacketize(bytes: ByteArray): ByteArray? {
    fun read(i: Int) = bytes[i].toInt() and 0xFF
    if (bytes.isEmpty()) return null
    // The header length is four times the low nibble of the first byte, and the NAL header sits 12
    // bytes after it; for example, a first byte of 0x45 gives ihl 20 and nalStart 32.
    val ihl = 4 * (bytes[0].toInt() and 0x0F)
    val nalStart = ihl + 12
    
    // Ensure we have the NAL header and the byte after it
    if (bytes.size <= ihl + 13) return null
    
    // The low five bits give the type: 1 to 23 is a single unit returned as is, 24 an aggregation
    // of which only the first unit is returned, and 28 a fragment; anything else returns null.
    val headerType = bytes[nalStart].toInt() and 0x1F
    when (headerType) {
        in 1..23 -> return bytes.copyOfRange(nalStart, bytes.size) // singleton
        24 -> {
            // first aggregated NAL unit
            if (bytes.size < ihl + 15) return null
            // The first unit's size is big-endian in the two bytes after the aggregation header;
            // for example, 0x00 0x0A returns 10 bytes from ihl+15, cut short at the packet end.
            val nalSize = (read(ihl + 13) shl 8) or read(ihl + 14)
            val start = ihl + 15
            return bytes.copyOfRange(start, minOf(bytes.size, nalSize + start))
        }
        28 -> {
            val fuHeader = bytes[ihl + 13].toInt()
            // Fragment start
            if ((fuHeader and 0x80) != 0) {
                // Keeps the top three bits of the indicator byte and the type from the fragment
                // header; for example, indicator 0x7C with fragment header 0x85 (start bit set,
                // type 5) gives 0x65.
                val nalHeader = (fuHeader and 0x1F) or (bytes[nalStart].toInt() and 0xE0)
                remote = ByteArrayOutputStream().apply { write(nalHeader) }
            }
            // Fragments arriving with no buffer are dropped, and the end bit 0x40 returns the
            // whole unit and clears the buffer.
            val stream = remote as ByteArrayOutputStream?
            if (stream != null) {
                // Continue fragment
                stream.write(bytes, ihl + 14, bytes.size - nalStart - 2)
                // Last fragment
                if ((fuHeader and 0x40) != 0) {
                    remote = null
                    return stream.toByteArray()
                }
            }
        }
        else -> return null
    }
    return null
  }

  //trying to subscribe with callback
  @Throws(RemoteException::class)
  fun registerCallback(callback: VolumeCallback) {
      val data = Parcel.obtain()
      try {
          data.writeInterfaceToken("com.syu.ipc.IRemoteModule")
          data.writeStrongBinder(callback)
          data.writeInt(2)
          data.writeInt(1)
          // Flag 1 is FLAG_ONEWAY, so no reply Parcel is passed and the call returns without
          // waiting.
          val transact = (remote as IBinder).transact(3, data, null, 1)
          if (!transact) throw RemoteException("IRemoteModule.q1 transaction was not handled")
      } finally {
          data.recycle()
      }
  }

  
  @Throws(RemoteException::class)
  fun sendValue(value: Int) {
      val data = Parcel.obtain()
      try {
          data.writeInterfaceToken("com.syu.ipc.IRemoteModule")
          data.writeInt(0)
          data.writeIntArray(intArrayOf(value))
          data.writeFloatArray(null)
          data.writeStringArray(null)
          // One-way code 1 sends value as a single-element int array with null float and string
          // arrays.
          val transact = (remote as IBinder).transact(1, data, null, 1)
          if (!transact) throw RemoteException("IRemoteModule.V0 transaction was not handled")
      } finally {
          data.recycle()
      }
  }


}//class
