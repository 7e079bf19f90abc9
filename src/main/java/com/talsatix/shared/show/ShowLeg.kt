/*
 * Names three values, PAGE, MORE and EPISODE, with no behavior defined here.
 */
package com.talsatix.shared.show

enum class ShowLeg { PAGE, MORE, EPISODE }
