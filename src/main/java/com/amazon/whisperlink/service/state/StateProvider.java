/*
 * Thrift RPC plumbing for two state queries, each taking a single boolean: one returns per-device
 * service accessibility records and the other returns WPENInfo records. Client packs the boolean
 * into a flag_args struct, sends it through CallStruct.call under a fresh sequence id and returns
 * the list from the result's field 0. Processor reads the method name, decodes flag_args, calls
 * the local Iface and replies with the list. Both calls share one args class and neither declares
 * an application exception, so the results carry only success.
 */
package com.amazon.whisperlink.service.state;

import java.util.List;

import com.amazon.whisperlink.service.CallStruct;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public class StateProvider {

  public static interface Iface {

    public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(boolean invalidPeers) throws TException;

    public List<WPENInfo> getWPENInfo(boolean invalidSubscribers) throws TException;

  }

  public static class Client implements TServiceClient, Iface {
    public static class Factory implements TServiceClientFactory<Client> {
      public Factory() {}
      public Client getClient(TProtocol prot) {
        return new Client(prot, prot);
      }
      public Client getClient(TProtocol iprot, TProtocol oprot) {
        return new Client(iprot, oprot);
      }
    }

    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    /**
     * Pre-incremented on each call, so the ids on one Client run 1, 2, 3.
     */
    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    /**
     * The result has no exception field, so once CallStruct.call has filled it, field 0 goes
     * straight to CallStruct.success.
     */
    public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(boolean invalidPeers) throws TException
    {
      getDeviceServicesInfo_result result = new getDeviceServicesInfo_result();
      CallStruct.call(iprot_, oprot_, ++seqid_, "getDeviceServicesInfo", new flag_args(invalidPeers), result);
      return CallStruct.success(result.success, "getDeviceServicesInfo");
    }

    public List<WPENInfo> getWPENInfo(boolean invalidSubscribers) throws TException
    {
      getWPENInfo_result result = new getWPENInfo_result();
      CallStruct.call(iprot_, oprot_, ++seqid_, "getWPENInfo", new flag_args(invalidSubscribers), result);
      return CallStruct.success(result.success, "getWPENInfo");
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    /**
     * No handler exception is caught here. Any exception from the Iface other than
     * TProtocolException leaves process without a reply.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      try {
        if (msg.name.equals("getDeviceServicesInfo")) {
          getDeviceServicesInfo_result result = new getDeviceServicesInfo_result();
          // readArgs runs as the argument expression, so the flag is decoded from the stream
          // before getDeviceServicesInfo executes.
          result.success = iface_.getDeviceServicesInfo(CallStruct.readArgs(iprot, new flag_args()).flag);
          CallStruct.reply(oprot, msg, result);
        } else if (msg.name.equals("getWPENInfo")) {
          getWPENInfo_result result = new getWPENInfo_result();
          result.success = iface_.getWPENInfo(CallStruct.readArgs(iprot, new flag_args()).flag);
          CallStruct.reply(oprot, msg, result);
        } else {
          // For an unknown name, the args struct is skipped and the message closed before the
          // UNKNOWN_METHOD reply, which keeps the stream aligned; process still returns true.
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'"));
        }
        return true;
      } catch (TProtocolException e) {
        iprot.readMessageEnd();
        CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
        return false;
      }
    }

  }

  /** The arguments of both calls: invalidPeers of getDeviceServicesInfo, invalidSubscribers of getWPENInfo. */
  public static final class flag_args extends CallStruct {
    /**
     * Defaults to false, which is also the value a reader keeps if field 1 is missing or not BOOL.
     */
    public boolean flag;

    public flag_args() {}

    public flag_args(boolean flag)
    {
      this.flag = flag;
    }

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      // Only field 1 typed BOOL is accepted; other fields go to the CallStruct base.
      if (field.id == 1 && field.type == TType.BOOL) {
        this.flag = iprot.readBool();
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      // Always written, since a primitive cannot be absent; the field descriptor is built anew on
      // each write.
      oprot.writeFieldBegin(new TField("flag", TType.BOOL, (short)1));
      oprot.writeBool(this.flag);
      oprot.writeFieldEnd();
    }
  }

  /**
   * Result of getDeviceServicesInfo: field 0 holds a list of DeviceServiceAccessibilityInfo
   * structs.
   */
  public static final class getDeviceServicesInfo_result extends CallStruct {
    public List<DeviceServiceAccessibilityInfo> success;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.LIST) {
        // readList in the base class is given the element class it uses to build each entry.
        this.success = readList(iprot, DeviceServiceAccessibilityInfo.class);
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      // Written as field 0 with element type STRUCT, matching the check in readField.
      writeList(oprot, "success", 0, TType.STRUCT, this.success);
    }
  }

  /**
   * Result of getWPENInfo, with the same layout but WPENInfo elements in field 0.
   */
  public static final class getWPENInfo_result extends CallStruct {
    public List<WPENInfo> success;

    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 0 && field.type == TType.LIST) {
        this.success = readList(iprot, WPENInfo.class);
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      writeList(oprot, "success", 0, TType.STRUCT, this.success);
    }
  }

}
