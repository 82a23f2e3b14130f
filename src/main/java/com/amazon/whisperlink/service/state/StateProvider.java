package com.amazon.whisperlink.service.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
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

    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(boolean invalidPeers) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("getDeviceServicesInfo", TMessageType.CALL, ++seqid_));
      getDeviceServicesInfo_args args = new getDeviceServicesInfo_args();
      args.invalidPeers = invalidPeers;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();

      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceServicesInfo failed: out of sequence response");
      }
      getDeviceServicesInfo_result result = new getDeviceServicesInfo_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.success != null) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceServicesInfo failed: unknown result");
    }

    public List<WPENInfo> getWPENInfo(boolean invalidSubscribers) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("getWPENInfo", TMessageType.CALL, ++seqid_));
      getWPENInfo_args args = new getWPENInfo_args();
      args.invalidSubscribers = invalidSubscribers;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();

      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getWPENInfo failed: out of sequence response");
      }
      getWPENInfo_result result = new getWPENInfo_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.success != null) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getWPENInfo failed: unknown result");
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      return process(iprot, oprot, null);
    }

    public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException
    {
      if (msg == null) {
        msg = iprot.readMessageBegin();
      }
      int curseqid = msg.seqid;
      try {
        if (msg.name.equals("getDeviceServicesInfo")) {
          getDeviceServicesInfo_args args = new getDeviceServicesInfo_args();
          args.read(iprot);
          iprot.readMessageEnd();
          getDeviceServicesInfo_result result = new getDeviceServicesInfo_result();
          result.success = iface_.getDeviceServicesInfo(args.invalidPeers);
          oprot.writeMessageBegin(new TMessage("getDeviceServicesInfo", TMessageType.REPLY, curseqid));
          result.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        } else if (msg.name.equals("getWPENInfo")) {
          getWPENInfo_args args = new getWPENInfo_args();
          args.read(iprot);
          iprot.readMessageEnd();
          getWPENInfo_result result = new getWPENInfo_result();
          result.success = iface_.getWPENInfo(args.invalidSubscribers);
          oprot.writeMessageBegin(new TMessage("getWPENInfo", TMessageType.REPLY, curseqid));
          result.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        } else {
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
          oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
          x.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        }
        return true;
      } catch (TProtocolException e) {
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, curseqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return false;
      }
    }

  }

  public static final class getDeviceServicesInfo_args implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("getDeviceServicesInfo_args");

    private static final TField INVALID_PEERS_FIELD_DESC = new TField("invalidPeers", TType.BOOL, (short)1);

    public boolean invalidPeers;

    public void read(TProtocol iprot) throws TException
    {
      iprot.readStructBegin();
      while (true)
      {
        TField field = iprot.readFieldBegin();
        if (field.type == TType.STOP) {
          break;
        }
        if (field.id == 1 && field.type == TType.BOOL) {
          this.invalidPeers = iprot.readBool();
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(INVALID_PEERS_FIELD_DESC);
      oprot.writeBool(this.invalidPeers);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static final class getDeviceServicesInfo_result implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("getDeviceServicesInfo_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.LIST, (short)0);

    public List<DeviceServiceAccessibilityInfo> success;

    public void read(TProtocol iprot) throws TException
    {
      iprot.readStructBegin();
      while (true)
      {
        TField field = iprot.readFieldBegin();
        if (field.type == TType.STOP) {
          break;
        }
        if (field.id == 0 && field.type == TType.LIST) {
          TList list = iprot.readListBegin();
          this.success = new ArrayList<DeviceServiceAccessibilityInfo>(list.size);
          for (int i = 0; i < list.size; i++) {
            DeviceServiceAccessibilityInfo elem = new DeviceServiceAccessibilityInfo();
            elem.read(iprot);
            this.success.add(elem);
          }
          iprot.readListEnd();
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
        for (DeviceServiceAccessibilityInfo elem : this.success) {
          elem.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static final class getWPENInfo_args implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("getWPENInfo_args");

    private static final TField INVALID_SUBSCRIBERS_FIELD_DESC = new TField("invalidSubscribers", TType.BOOL, (short)1);

    public boolean invalidSubscribers;

    public void read(TProtocol iprot) throws TException
    {
      iprot.readStructBegin();
      while (true)
      {
        TField field = iprot.readFieldBegin();
        if (field.type == TType.STOP) {
          break;
        }
        if (field.id == 1 && field.type == TType.BOOL) {
          this.invalidSubscribers = iprot.readBool();
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(INVALID_SUBSCRIBERS_FIELD_DESC);
      oprot.writeBool(this.invalidSubscribers);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static final class getWPENInfo_result implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("getWPENInfo_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.LIST, (short)0);

    public List<WPENInfo> success;

    public void read(TProtocol iprot) throws TException
    {
      iprot.readStructBegin();
      while (true)
      {
        TField field = iprot.readFieldBegin();
        if (field.type == TType.STOP) {
          break;
        }
        if (field.id == 0 && field.type == TType.LIST) {
          TList list = iprot.readListBegin();
          this.success = new ArrayList<WPENInfo>(list.size);
          for (int i = 0; i < list.size; i++) {
            WPENInfo elem = new WPENInfo();
            elem.read(iprot);
            this.success.add(elem);
          }
          iprot.readListEnd();
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
        for (WPENInfo elem : this.success) {
          elem.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

}
