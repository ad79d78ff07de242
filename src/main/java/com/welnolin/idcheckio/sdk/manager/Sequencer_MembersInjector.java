/*
 * Fills the dependency fields of a Sequencer that already exists, following Dagger's
 * MembersInjector contract. The constructor stores seven providers, and each injectMembers call
 * takes one value from every provider and hands it to the matching static setter. Each setter
 * writes the Sequencer field directly, so Sequencer must declare these fields non-private in this
 * same package. The static setters can also be called on their own to set a single dependency
 * without touching the others.
 */
package com.welnolin.idcheckio.sdk.manager;

import com.welnolin.idcheckio.gateway.repository.DocumentRepository;
import com.welnolin.idcheckio.gateway.repository.FileRepository;
import com.welnolin.idcheckio.sdk.manager.steps.IStepFactory;
import com.welnolin.idcheckio.sdk.module.nfc.IEmrtdSetup;
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder;
import com.welnolin.idcheckio.sdk.utils.IFileReader;
import com.welnolin.idcheckio.sdk.utils.IFileUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Sequencer_MembersInjector implements MembersInjector<Sequencer> {
  /**
   * Providers are held rather than values, so nothing is resolved until injectMembers runs, and
   * each call resolves them again.
   */
  private final Provider<DocumentRepository> documentRepositoryProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<IFileUtils> fileUtilsProvider;

  private final Provider<IFileReader> fileReaderProvider;

  private final Provider<IDeviceCapabilitiesBuilder> deviceCapabilitiesBuilderProvider;

  private final Provider<IStepFactory> stepFactoryProvider;

  private final Provider<IEmrtdSetup> emrtdSetupProvider;

  public Sequencer_MembersInjector(Provider<DocumentRepository> documentRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider, Provider<IFileUtils> fileUtilsProvider,
      Provider<IFileReader> fileReaderProvider,
      Provider<IDeviceCapabilitiesBuilder> deviceCapabilitiesBuilderProvider,
      Provider<IStepFactory> stepFactoryProvider,
      Provider<IEmrtdSetup> emrtdSetupProvider) {
    this.documentRepositoryProvider = documentRepositoryProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.fileUtilsProvider = fileUtilsProvider;
    this.fileReaderProvider = fileReaderProvider;
    this.deviceCapabilitiesBuilderProvider = deviceCapabilitiesBuilderProvider;
    this.stepFactoryProvider = stepFactoryProvider;
    this.emrtdSetupProvider = emrtdSetupProvider;
  }

  /**
   * Returns the injector under its MembersInjector interface type. It does no more than call the
   * constructor with the providers in the same order.
   */
  public static MembersInjector<Sequencer> create(
      Provider<DocumentRepository> documentRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider, Provider<IFileUtils> fileUtilsProvider,
      Provider<IFileReader> fileReaderProvider,
      Provider<IDeviceCapabilitiesBuilder> deviceCapabilitiesBuilderProvider,
      Provider<IStepFactory> stepFactoryProvider,
      Provider<IEmrtdSetup> emrtdSetupProvider) {
    return new Sequencer_MembersInjector(documentRepositoryProvider, fileRepositoryProvider,
        fileUtilsProvider, fileReaderProvider, deviceCapabilitiesBuilderProvider, stepFactoryProvider, emrtdSetupProvider);
  }

  @Override
  public void injectMembers(Sequencer instance) {
    // get() is called once per provider on each injectMembers call, in the order listed here.
    // Whether a second injection receives the same object or a new one depends on the provider's
    // own scoping. If a provider throws, the fields set before it keep their new values and the
    // rest stay unchanged.
    injectDocumentRepository(instance, documentRepositoryProvider.get());
    injectFileRepository(instance, fileRepositoryProvider.get());
    injectFileUtils(instance, fileUtilsProvider.get());
    injectFileReader(instance, fileReaderProvider.get());
    injectDeviceCapabilitiesBuilder(instance, deviceCapabilitiesBuilderProvider.get());
    injectStepFactory(instance, stepFactoryProvider.get());
    injectEmrtdSetup(instance, emrtdSetupProvider.get());
  }

  public static void injectDocumentRepository(Sequencer instance,
      DocumentRepository documentRepository) {
    // Overwrites any value already in the field. A null argument is stored as null, since nothing
    // checks it here.
    instance.documentRepository = documentRepository;
  }

  public static void injectFileRepository(Sequencer instance, FileRepository fileRepository) {
    instance.fileRepository = fileRepository;
  }

  public static void injectFileUtils(Sequencer instance, IFileUtils fileUtils) {
    instance.fileUtils = fileUtils;
  }

  public static void injectFileReader(Sequencer instance, IFileReader fileReader) {
    instance.fileReader = fileReader;
  }

  public static void injectDeviceCapabilitiesBuilder(Sequencer instance,
      IDeviceCapabilitiesBuilder deviceCapabilitiesBuilder) {
    instance.deviceCapabilitiesBuilder = deviceCapabilitiesBuilder;
  }

  public static void injectStepFactory(Sequencer instance, IStepFactory stepFactory) {
    instance.stepFactory = stepFactory;
  }

  public static void injectEmrtdSetup(Sequencer instance, IEmrtdSetup emrtdSetup) {
    instance.emrtdSetup = emrtdSetup;
  }
}
