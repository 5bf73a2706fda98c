/*
 * Singleton object encoder with two field descriptors built once at class initialization: stageId
 * with tag 1 and device with tag 2.
 */
package barcode.logging;

import D5.FieldDescriptor;
import D5.ObjectEncoder;
import D5.ObjectEncoderContext;

final class StageDeviceEncoder implements ObjectEncoder {
   /**
    * The private constructor makes INSTANCE the only instance.
    */
   static final StageDeviceEncoder INSTANCE = new StageDeviceEncoder();
   private static final FieldDescriptor stageIdDescriptor;
   private static final FieldDescriptor deviceDescriptor;

   private StageDeviceEncoder() {
   }

   @Override
   public final void encode(Object obj, Object obj2) {
      android.support.v4.media.session.b_2.a(obj);
      ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
      throw null;
   }

   static {
      FieldDescriptor.Builder stageIdBuilder = FieldDescriptor.builder("stageId");
      FieldOptionBuilder option = new FieldOptionBuilder();
      option.tag(1);
      stageIdDescriptor = stageIdBuilder.withProperty(option.build()).build();
      // A separate option builder gives device its own tag without touching the one on stageId.
      FieldDescriptor.Builder deviceBuilder = FieldDescriptor.builder("device");
      FieldOptionBuilder option2 = new FieldOptionBuilder();
      option2.tag(2);
      deviceDescriptor = deviceBuilder.withProperty(option2.build()).build();
   }
}
