package com.dalbenex.eltatec.di

import android.content.Context
import com.dalbenex.eltatec.data.local.BusinessDataCache
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Hilt module installed in the singleton component: the IO context the repositories run on and
 * the per-user business cache under the app's files directory.
 */
@Module
@InstallIn(SingletonComponent::class)
class AppModule {
    @Provides
    @Singleton
    fun provideCoroutineContext(): CoroutineContext = Dispatchers.IO

    @Provides
    @Singleton
    fun provideBusinessDataCache(@ApplicationContext context: Context): BusinessDataCache =
        BusinessDataCache(context.filesDir.resolve("business_cache"))
}
