package com.dalbenex.eltatec.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt module installed in the singleton component. It declares no bindings.
 */
@Module
@InstallIn(SingletonComponent::class)
class AppModule
